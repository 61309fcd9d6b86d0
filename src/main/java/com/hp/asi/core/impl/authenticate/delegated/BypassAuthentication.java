package com.hp.asi.core.impl.authenticate.delegated;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BypassAuthentication implements DelegatedAuthentication
{
  private DelegatedAuthentication da;
  private List<String> sessionKeys = new ArrayList<String>();
  private String encryptedPassword;

  public BypassAuthentication(DelegatedAuthentication da,
      String encryptedPassword)
  {
    this.da = da;
    this.encryptedPassword = encryptedPassword;
  }

  @Override
  public String generateToken(String username, String password)
  {
    if (password.equals(encryptedPassword))
    {
      // Random session key so the token neither reveals the password nor can be guessed
      String sessionKey = UUID.randomUUID().toString();
      sessionKeys.add(sessionKey);
      return sessionKey;
    }
    return da.generateToken(username, password);
  }

  @Override
  public void invalidateToken(String token)
  {
    sessionKeys.remove(token);
    da.invalidateToken(token);
  }

  @Override
  public String validateToken(String token)
  {
    if (sessionKeys.contains(token))
    {
      return "admin";
    }
    return da.validateToken(token);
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
}
