/*
 * Defines two privileges, each with a name, display label, group name and summary, all fixed by
 * the constructor and read through the getters. The name string starts with the group name
 * followed by a dot, so the group is a prefix of the name. No setters exist, so the values stay as
 * declared.
 */
package com.hp.asi.core.api.vm.enums;

public enum VPrivilegeType {

  ReadOnlyAccess("HPStorage.com.hp.insight.storage.ReadOnlyAccess", "HP Storage Read-Only Access",
      "HPStorage", "Privilege to allow read-only access for HP Storage Module"),

  FullAccess("HPStorage.com.hp.insight.storage.FullAccess", "HP Storage Full Access", "HPStorage",
      "Privilege to allow provisioning access for HP Storage Module");

  private String name;
  private String label;
  private String groupName;
  private String summary;

  private VPrivilegeType(String name, String label, String groupName, String summary) {
    this.name = name;
    this.label = label;
    this.groupName = groupName;
    this.summary = summary;
  }

  /**
   * Returns the long privilege identifier given to the constructor, not the constant name
   * "ReadOnlyAccess" or "FullAccess" that the built-in final name() method returns.
   */
  public String getName() {
    return this.name;
  }

  public String getLabel() {
    return this.label;
  }

  public String getGroupName() {
    return this.groupName;
  }

  public String getSummary() {
    return this.summary;
  }

}
