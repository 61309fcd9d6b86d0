/*
 * Serializable snapshot of populate progress that PopulateHelper.getPopulateInfo builds: whether a
 * prepopulate or repopulate is running, elapsed, remaining and estimated times in milliseconds,
 * the last completion date, and the refresh counter. Fields are set once in the constructor and
 * only read afterwards; equals and hashCode compare every field except refreshCounter.
 */
package com.hp.asi.core.api.populate;

import java.io.Serializable;
import java.util.Date;

public class PopulateInfo implements Serializable
{

  /**
   * For Serializable
   */
  private static final long serialVersionUID = 1L;
  /**
   * As built by PopulateHelper at most one of these two flags is true; both false means no
   * populate was running, and elapsed and remaining times are then -1.
   */
  private boolean isRepopulating;
  private boolean isPrepopulating;
  /**
   * Estimated total minus elapsed while running; with an estimate of 1100 and 1500 elapsed it is
   * -400, and it equals -1 minus elapsed when no estimate exists.
   */
  private long remainingTime;  
  private long elapsedTime;
  private Date lastPopulateCompletionTime;
  /**
   * Last recorded duration times 1.1, truncated, so 1000 ms gives 1100; -1 when no duration has
   * been recorded.
   */
  private long totalEstimatedTime;
  private long refreshCounter;
  
  public PopulateInfo(boolean isPrepopulating, boolean isRepopulating, long elapsedTime, long remainingTime, long totalEstimatedTime, Date lastPopulateCompletionTime, long refreshCounter)
  {   
    this.isPrepopulating = isPrepopulating;
    this.isRepopulating = isRepopulating;
    this.elapsedTime = elapsedTime;
    this.remainingTime = remainingTime;
    this.totalEstimatedTime = totalEstimatedTime;
    this.lastPopulateCompletionTime = lastPopulateCompletionTime;
    this.refreshCounter = refreshCounter;
  }
  
  public boolean isRepopulating()
  {
    return isRepopulating;
  }
  
  public boolean isPrepopulating()
  {
    return isPrepopulating;
  }
  
  public long getRemainingTime()
  {
    return remainingTime;
  }
  
  public long getElapsedTime()
  {
    return elapsedTime;
  }
  
  public Date getLastPopulateCompletionTime() 
  {
    return lastPopulateCompletionTime;
  }
  
  public long getTotalEstimatedTime()
  {
    return totalEstimatedTime;
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // Prepopulating is checked first, so it picks the label if both flags were set.
    if (isPrepopulating)
      sb.append("Prepopulating: ");
    else if (isRepopulating)
      sb.append("Repopulating: ");
    else
      sb.append("Not populating: ");
    sb.append("elapsedTime=");
    sb.append(elapsedTime);
    sb.append(", remainingTime=");
    sb.append(remainingTime);
    sb.append(", totalEstimatedTime=");
    sb.append(totalEstimatedTime);
    sb.append(", lastPopulateCompletionTime=");
    sb.append(lastPopulateCompletionTime);
    sb.append(", refreshCounter=");
    sb.append(refreshCounter);
    return sb.toString();
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Long fields fold their high and low halves with xor, and booleans map to 1231 or 1237,
    // matching the Long and Boolean hash codes; refreshCounter is left out to stay consistent with
    // equals.
    result = prime * result + (int) (elapsedTime ^ (elapsedTime >>> 32));
    result = prime * result + (isPrepopulating ? 1231 : 1237);
    result = prime * result + (isRepopulating ? 1231 : 1237);
    result = prime * result + ((lastPopulateCompletionTime == null) ? 0 : lastPopulateCompletionTime.hashCode());
    result = prime * result + (int) (remainingTime ^ (remainingTime >>> 32));
    result = prime * result + (int) (totalEstimatedTime ^ (totalEstimatedTime >>> 32));
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PopulateInfo other = (PopulateInfo) obj;
    if (elapsedTime != other.elapsedTime)
      return false;
    if (isPrepopulating != other.isPrepopulating)
      return false;
    if (isRepopulating != other.isRepopulating)
      return false;
    if (lastPopulateCompletionTime == null)
    {
      if (other.lastPopulateCompletionTime != null)
        return false;
    }
    else if (!lastPopulateCompletionTime.equals(other.lastPopulateCompletionTime))
      return false;
    if (remainingTime != other.remainingTime)
      return false;
    if (totalEstimatedTime != other.totalEstimatedTime)
      return false;
    return true;
  }

  public long getRefreshCounter()
  {
    return refreshCounter;
  }

}
