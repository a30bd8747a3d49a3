package com.dalvaza.enovia.api.rest.server.config;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

/**
 * Holds user logins and assignments.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserInformationsHolder {

  @XmlElement
  private boolean all = false;
  @XmlElementWrapper(name = "users")
  @XmlElement(name = "login")
  private List<String> logins = Lists.newArrayList();
  @XmlElementWrapper(name = "assignments")
  @XmlElement(name = "name")
  private List<String> assignments = Lists.newArrayList();
  
  /**
   * Default constructor.
   */
  public UserInformationsHolder() {
    super();
  }
  
  /**
   * Constructor.
   * @param all
   */
  public UserInformationsHolder(final boolean all) {
    super();
    this.all = all;
  }

  /**
   * Getter of all.
   * @return all.
   */
  public boolean isAll() {
    return all;
  }

  /**
   * Getter of logins.
   * @return logins.
   */
  public List<String> getLogins() {
    return logins;
  }

  /**
   * Getter of assignments.
   * @return assignments.
   */
  public List<String> getAssignments() {
    return assignments;
  }
  
}
