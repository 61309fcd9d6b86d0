package com.hp.asi.core.impl.authenticate.multi;

import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.authenticate.ChangePasswordFailedException;
import com.hp.asi.core.api.authenticate.RemoveUserFailedException;
import com.hp.asi.core.api.common.NotAuthenticatedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultipleAuthentication implements Authentication
{
  private Map<String, Authentication> prefixedAuthentications;
  private Authentication unprefixedAuthentication;

  /**
   * Create a MultipleAuthentication. Prefixes of the prefixed authentications must not contain
   * an underscore.
   */
  public MultipleAuthentication(Authentication unprefixedAuthentication,
      Map<String, Authentication> prefixedAuthentications)
  {
    this.unprefixedAuthentication = unprefixedAuthentication;
    assert(validatePrefixes(prefixedAuthentications.keySet()))
        : "Authentication prefix contained an underscore.  Underscores are not allowed in prefixes";
    this.prefixedAuthentications = Collections.unmodifiableMap(new HashMap<String, Authentication>(
        prefixedAuthentications));
  }

  private final boolean validatePrefixes(Set<String> prefixes)
  {
    for (String prefix : prefixes)
    {
      if (prefix.contains("_"))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * @return a user session ID. A session ID from a prefixed authentication has the format
   *         prefix_token where token is the token returned from the authentication
   *         implementation and prefix is the authentication implementation prefix.
   */
  @Override
  public String login(String username, String password)
  {
    String token;
    if (unprefixedAuthentication != null)
    {
      token = unprefixedAuthentication.login(username, password);
      if (token != null)
      {
        return token;
      }
    }
    //A prefixed token consists of the prefix and the token, separated by an _.
    for (Map.Entry<String, Authentication> en : prefixedAuthentications.entrySet())
    {
      token = en.getValue().login(username, password);
      if (token != null)
      {
        return en.getKey() + "_" + token;
      }
    }
    return null;
  }

  @Override
  public void logout(String token)
  {
    if (token == null)
    {
      return;
    }
    //try to logout of a prefixed authentication first
    int index = token.indexOf("_");
    if (index >= 0)
    {
      String prefix = token.substring(0, index);
      Authentication authentication = prefixedAuthentications.get(prefix);
      if (authentication != null)
      {
        String postToken = token.substring(index + 1);
        authentication.logout(postToken);
        return;
      }
    }
    //if no prefixed authentication is found for the supplied
    // token then try the unprefixed authentication
    if (unprefixedAuthentication != null)
    {
      unprefixedAuthentication.logout(token);
    }
  }

  @Override
  public String validateToken(String token)
  {
    if (token == null)
    {
      return null;
    }
    //try to validate with a prefixed authentication first
    int index = token.indexOf("_");
    if (index >= 0)
    {
      String prefix = token.substring(0, index);
      Authentication authentication = prefixedAuthentications.get(prefix);
      if (authentication != null)
      {
        String postToken = token.substring(index + 1);
        return authentication.validateToken(postToken);
      }
    }
    if (unprefixedAuthentication != null)
    {
      return unprefixedAuthentication.validateToken(token);
    }
    return null;
  }

  @Override
  public String cloneSession(String token)
  {
    if (token == null)
    {
      return null;
    }
    //try to clone a session of a prefixed authentication first
    int index = token.indexOf("_");
    if (index >= 0)
    {
      String prefix = token.substring(0, index);
      Authentication authentication = prefixedAuthentications.get(prefix);
      if (authentication != null)
      {
        String postToken = token.substring(index + 1);
        String clonedToken = authentication.cloneSession(postToken);
        if (clonedToken == null)
        {
          return null;
        }
        return prefix + "_" + clonedToken;
      }
    }
    //if no prefixed authentication is found for the supplied
    // token then try the unprefixed authentication
    if (unprefixedAuthentication != null)
    {
      return unprefixedAuthentication.cloneSession(token);
    }
    return null;
  }

  @Override
  public void addOrModifyUserPassword(String token, String username,
      String password) throws NotAuthenticatedException,
      ChangePasswordFailedException
  {
    if (token == null)
    {
      throw new NotAuthenticatedException();
    }
    //try to add a password to a prefixed authentication first
    int index = token.indexOf("_");
    if (index >= 0)
    {
      String prefix = token.substring(0, index);
      Authentication authentication = prefixedAuthentications.get(prefix);
      if (authentication != null)
      {
        String postToken = token.substring(index + 1);
        authentication.addOrModifyUserPassword(postToken, username, password);
        return;
      }
    }
    //if no prefixed authentication is found for the
    // supplied token then try the unprefixed authentication
    if (unprefixedAuthentication != null)
    {
      unprefixedAuthentication.addOrModifyUserPassword(token, username, password);
    }
  }

  @Override
  public String getAdminUsername()
  {
    if (unprefixedAuthentication != null)
    {
      try
      {
        String adminUsername = unprefixedAuthentication.getAdminUsername();
        if (adminUsername != null)
        {
          return adminUsername;
        }
      }
      catch (UnsupportedOperationException e)
      {
      }
    }
    for (Map.Entry<String, Authentication> en : prefixedAuthentications.entrySet())
    {
      try
      {
        String adminUsername = en.getValue().getAdminUsername();
        if (adminUsername != null)
        {
          return adminUsername;
        }
      }
      catch (UnsupportedOperationException e)
      {
      }
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public void modifyAdminPassword(String token, String username,
      String password) throws NotAuthenticatedException,
      ChangePasswordFailedException
  {
    if (token == null)
    {
      throw new NotAuthenticatedException();
    }
    //try to modify the admin password for a prefixed
    // authentication first
    int index = token.indexOf("_");
    if (index >= 0)
    {
      String prefix = token.substring(0, index);
      Authentication authentication = prefixedAuthentications.get(prefix);
      if (authentication != null)
      {
        String postToken = token.substring(index + 1);
        authentication.modifyAdminPassword(postToken, username, password);
        return;
      }
    }
    //if no prefixed authentication is found for the supplied token
    // then try the unprefixed authentication
    if (unprefixedAuthentication != null)
    {
      unprefixedAuthentication.modifyAdminPassword(token, username, password);
    }
  }

  @Override
  public void removeUser(String token, String username)
      throws NotAuthenticatedException, RemoveUserFailedException
  {
    if (token == null)
    {
      throw new NotAuthenticatedException();
    }
    //try to remove a user for a prefixed
    // authentication first
    int index = token.indexOf("_");
    if (index >= 0)
    {
      String prefix = token.substring(0, index);
      Authentication authentication = prefixedAuthentications.get(prefix);
      if (authentication != null)
      {
        String postToken = token.substring(index + 1);
        authentication.removeUser(postToken, username);
        return;
      }
    }
    //if no prefixed authentication is found for the supplied token
    // then try the unprefixed authentication
    if (unprefixedAuthentication != null)
    {
      unprefixedAuthentication.removeUser(token, username);
    }
  }

  @Override
  public void closeClonedSession(String token)
  {
    if (token == null)
    {
      return;
    }
    //try to close a prefixed session first
    int index = token.indexOf("_");
    if (index >= 0)
    {
      String prefix = token.substring(0, index);
      Authentication authentication = prefixedAuthentications.get(prefix);
      if (authentication != null)
      {
        String postToken = token.substring(index + 1);
        authentication.closeClonedSession(postToken);
      }
    }
    //then also pass the full token to the unprefixed authentication
    if (unprefixedAuthentication != null)
    {
      unprefixedAuthentication.closeClonedSession(token);
      return;
    }
  }

  /**
   * @param token The Session ID. The Session ID should be of the format SessionIDPrefix_SessionID
   *          where "SessionIDPrefix" is the prefix of the authentication implementation that the
   *          SessionID "SessionID" was issued by.
   * @return the SessionIDPrefix that corresponds to the token or null if no SessionIDPrefix
   *         corresponds to the supplied token
   */
  public String getPrefix(String token)
  {
    int index = token.indexOf("_");
    if (index >= 0)
    {
      String prefix = token.substring(0, index);
      if (prefixedAuthentications.get(prefix) != null)
      {
        return prefix;
      }
      return null;
    }
    return null;
  }
}
