package com.hp.asi.core.impl.authenticate.delegated;

public interface DelegatedAuthentication
{
  public String generateToken(String username, String password);

  public String validateToken(String token);

  public void invalidateToken(String token);

  public String cloneSession(String token);

  public void closeClonedSession(String token);
}
