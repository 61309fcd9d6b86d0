package com.hp.asi.core.impl.authenticate.delegated;

import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.authenticate.ChangePasswordFailedException;
import com.hp.asi.core.api.authenticate.RemoveUserFailedException;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;

public class DAAuthenticationImpl implements Authentication
{
  private static final String ADMIN_PASSWORD = "Authentication.AdminPassword";
  private static final String BYPASS_AUTHENTICATION = "Authentication.BypassDelegatedAuthentication";
  DelegatedAuthentication da;

  public DAAuthenticationImpl(DelegatedAuthentication da)
  {
    this.da = da;
    String property = ApplicationConfiguration.getProperty(BYPASS_AUTHENTICATION, Boolean.FALSE.toString());
    String encryptedPassword = ApplicationConfiguration.getProperty(ADMIN_PASSWORD);
    if (Boolean.parseBoolean(property) && encryptedPassword != null)
    {
      this.da = new BypassAuthentication(da, encryptedPassword);
    }
  }

  @Override
  public void addOrModifyUserPassword(String token, String username,
      String password) throws NotAuthenticatedException, ChangePasswordFailedException
  {
    throw new UnsupportedOperationException();

  }

  @Override
  public String getAdminUsername()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String login(String username, String password)
  {
    return da.generateToken(username, password);
  }

  @Override
  public String cloneSession(String token)
  {
    return da.cloneSession(token);
  }

  @Override
  public void closeClonedSession(String token)
  {
    da.closeClonedSession(token);
  }

  @Override
  public void logout(String token)
  {
    da.invalidateToken(token);
  }

  @Override
  public void modifyAdminPassword(String token, String username,
      String password) throws NotAuthenticatedException, ChangePasswordFailedException
  {
    throw new UnsupportedOperationException();

  }

  @Override
  public void removeUser(String token, String username) throws NotAuthenticatedException,
      RemoveUserFailedException
  {
    throw new UnsupportedOperationException();

  }

  @Override
  public String validateToken(String token)
  {
    if (token == null || token.isEmpty())
    {
      return null;
    }
    return da.validateToken(token);
  }
}
