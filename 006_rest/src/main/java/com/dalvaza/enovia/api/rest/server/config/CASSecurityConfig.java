/*
 * Describes who may use CAS access: an optional encrypted passphrase plus a grants section and a
 * denies section, each holding an all flag, logins and assignments, bound to XML through JAXB
 * field access. compute merges each section, resolves conflicting combinations into a
 * ComputedSecurity and records a message for each conflict. predicate then tests a user's
 * passphrase first and the computed rules second. defaultConfig and getConfigSamples supply the
 * content CASSecurity writes when the file is missing.
 */
package com.dalvaza.enovia.api.rest.server.config;

import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CryptUtils;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CASSecurityConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored encrypted and decrypted with SecurityHelper's key on every check; when absent or
	 * empty, a fixed encrypted value in predicate is decrypted instead.
	 */
	@XmlElement
  private String passphrase = null;

	/**
	 * Null when the element is absent; compute then treats it like an empty section.
	 */
	@XmlElement(name = "grants")
  private UserInformationsHolder grants = null;
  
	@XmlElement(name = "denies")
  private UserInformationsHolder denies = null;
  
  /**
   * Grants a single assignment and has no denies, so only users who hold that assignment and give
   * the right passphrase pass.
   */
  public static CASSecurityConfig defaultConfig() {
    CASSecurityConfig conf = new CASSecurityConfig();
    UserInformationsHolder holder = new UserInformationsHolder();
    holder.getAssignments().add("VPLMAdmin");
    conf.grants = holder;
    return conf;
  }
  
  /**
   * Three samples, none of them with denies: grant all, a single login, and two assignments.
   */
  protected static Iterable<Pair<String, CASSecurityConfig>> getConfigSamples() {
    Builder<Pair<String, CASSecurityConfig>> builder = ImmutableList.builder();
    CASSecurityConfig one = new CASSecurityConfig();
    one.grants = new UserInformationsHolder(true);
    one.denies = null;
    builder.add(Pair.of("Grant all users." +
    		" Any connected user will be able to crawl this 3DSpace using CAS authentication", one));
    
    CASSecurityConfig two = new CASSecurityConfig();
    two.grants = new UserInformationsHolder(false);
    two.grants.getLogins().add("LOGIN");
    two.denies = null;
    builder.add(Pair.of("Grant only one user." +
    		" In this cas only user with login LOGIN will be able to crawl this 3DSpace using CAS authentication",two));
    
    CASSecurityConfig three = new CASSecurityConfig();
    three.grants = new UserInformationsHolder(false);
    three.grants.getAssignments().add("ctx::VPLMProjectLeader.MyCompany.3DS Protected Collab Space");
    three.grants.getAssignments().add("VPLMProjectLeader");
    three.denies = null;
    builder.add(Pair.of("Grants all users with given assignments." +
    		" All users belonging to at least one of these assignments will be able to crawl this 3DSpace using CAS",three));
    
    
    return builder.build();
  }
  
  /**
   * 
   * @param computed the computed grant and deny rules to check users against
   * @return a predicate based on security configuration managed by this class
   */
  protected Predicate<CASUser> predicate(final ComputedSecurity computed) {
    // The expected passphrase is decrypted again on every apply, and a decryption failure throws
    // IllegalStateException instead of returning a denial.
    return new Predicate<CASUser>() {

      @Override
      public boolean apply(CASUser user) {
        String defaultAuthorizedPassphrase = null;
        if (StringUtils.isNotEmpty(passphrase)) {
          try {
            defaultAuthorizedPassphrase = CryptUtils.decrypt(passphrase, SecurityHelper.getEncryptionKey());
          } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt configured passphrase", e);
          }
        } else {
          try {
            defaultAuthorizedPassphrase = CryptUtils.decrypt("fJ8t11J3g8m65WX+QRfNXKB2dowm0ZfBo6+U+myosTPkg0rQxtVcDVDVWm40UJ6FV+k7ZSpZZAc+\nOJTyd9PEbXuqoaTvbX5nizKzodWfQO0=", SecurityHelper.getEncryptionKey());
          } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt passphrase", e);
          }
        }
        
        // An empty user passphrase is only logged; the rejection comes from the comparison below.
        if (StringUtils.isEmpty(user.getPassphrase())) {
          FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(this.getClass()).error("User has an empty CAS passphrase");
        }
        
        // An exact, case-sensitive match is required before any rule is checked, so even grant all
        // needs the passphrase; a null user passphrase never matches.
        if (!defaultAuthorizedPassphrase.equals(user.getPassphrase())) {
          return false;
        }
        
        // Deny all is tested first; compute never sets both flags.
        if (computed.denyAll) {
          return false;
        }

        if (computed.grantAll) {
          return true;
        }

        // A user gets past this check only if their login is granted, or if no logins are granted
        // but some assignments are. Example: with granted logins {bob} and granted assignments
        // {A}, alice holding A is rejected here. When nothing is granted at all, every user is
        // rejected.
        if ((computed.getGrantedLogins().size() == 0 && computed.getGrantedAssignments().size() > 0) ||
            computed.getGrantedLogins().contains(user.getLogin())) {
          // compute drops granted logins whenever any login is denied, so this check mainly acts
          // on the assignment route: with granted assignments {A} and denied logins {alice}, alice
          // holding A is rejected.
          if (computed.getDeniedLogins().size() > 0 && computed.getDeniedLogins().contains(user.getLogin())) {
            return false;
          }
          // This starts true only when no granted assignments exist. A granted
          // match sets it, and a denied match clears it afterwards, so a denied assignment wins.
          // Example: granted {A}, no denied, user {A, B} is allowed.
          boolean validAssignments = computed.getGrantedAssignments().size() == 0;
          // user.getAssignments is iterated by each loop whose list is non-empty, so it must
          // support repeated iteration; a null result throws NullPointerException.
          if (computed.getGrantedAssignments().size() > 0) {
            for (String assignment:user.getAssignments()) {
              if (computed.getGrantedAssignments().contains(assignment)) {
                validAssignments = true;
              }
            }
          }
          // Example: with granted logins {bob} and denied assignments {X}, bob holding X is
          // rejected and bob without X is allowed.
          if (computed.getDeniedAssignments().size() > 0) {
            for (String assignment:user.getAssignments()) {
              if (computed.getDeniedAssignments().contains(assignment)) {
                validAssignments = false;
              }
            }
          }
          if (!validAssignments) {
            return false;
          }
          return true;
        }
        return false;
      }
      
    };
  }
  
  /**
   * @return a {@link ComputedSecurity}
   * Result returned depends on {@link UserInformationsHolder} values.
   * 1 - Deny all wins over everything else
   * 2 - Grant all only applies when nothing else is granted or denied
   * 3 - Otherwise
   *   a - If denies have logins, granted logins are ignored
   *   b - If denies have assignments, granted assignments are ignored
   */
  protected ComputedSecurity compute() {
    // Conflicts are only recorded in errors, which print later logs; nothing here throws.
    List<String> errors = Lists.newArrayList();
    
    Builder<UserInformationsHolder> grantsBuilder = ImmutableList.builder();
    // A null section contributes nothing, but merge still returns a holder, so finalGrants and
    // finalDenies are never null below.
    if (grants != null) {
      grantsBuilder.add(grants);
    }
    Builder<UserInformationsHolder> deniesBuilder = ImmutableList.builder();
    if (denies != null) {
      deniesBuilder.add(denies);
    }
    
    UserInformationsHolder finalGrants = merge(grantsBuilder.build());
    UserInformationsHolder finalDenies = merge(deniesBuilder.build());
    
    // These three checks only add messages; the flags are computed separately below.
    if (finalGrants != null && finalGrants.isAll() && finalDenies != null && finalDenies.isAll()) {
      errors.add("You have defined grant all and deny all, this is abiguous => grant all is ignored");
    }

    if (finalGrants != null && finalGrants.isAll() && (finalGrants.getLogins().size() > 0 || finalGrants.getAssignments().size() > 0)) {
      errors.add("You have defined grant all but specified granted logins or assignments set => grant all is ignored");
    }
    
    if (finalGrants != null && finalGrants.isAll() && (finalDenies != null && (finalDenies.getLogins().size() > 0 || finalDenies.getAssignments().size() > 0))) {
      errors.add("You have defined grant all but specified denied logins or assignments set => grant all is ignored");
    }
    
    // Grant all holds only when the grants have the all flag with no logins or assignments and the
    // denies are completely empty. Example: grant all plus one denied login gives grantAll false
    // with nothing granted, so every user is rejected.
    boolean grantAll = finalGrants != null && finalGrants.isAll() &&
        finalGrants.getLogins().size() == 0 &&
        finalGrants.getAssignments().size() == 0 &&
        (finalDenies == null || !finalDenies.isAll()) &&
        (finalDenies == null || finalDenies.getLogins().size() == 0) &&
        (finalDenies == null || finalDenies.getAssignments().size() == 0);
    
    boolean denyAll = finalDenies != null && finalDenies.isAll();

    // The early returns leave all four sets empty; the getters would hide them for either flag
    // anyway.
    if (denyAll) {
      ComputedSecurity computed = new ComputedSecurity(false, denyAll);
      computed.errors.addAll(errors);
      return computed;
    }

    if (grantAll) {
      ComputedSecurity computed = new ComputedSecurity(grantAll, false);
      computed.errors.addAll(errors);
      return computed;
    } 
    
    if (finalGrants != null && finalGrants.getLogins().size() > 0 && denies != null && denies.getLogins().size() > 0) {
      errors.add("You have defined granted logins and denied logins => granted logins will be ignored");
    }
    Collection<String> grantedLogins = Lists.newArrayList();
    // Granted logins are kept only if no login is denied. Example: with granted {a} and denied
    // {b}, a is dropped and can pass only through granted assignments.
    if (finalGrants != null && (finalDenies == null || finalDenies.getLogins().size() == 0)) {
      grantedLogins.addAll(finalGrants.getLogins());
    }
    if (finalGrants != null && finalGrants.getAssignments().size() > 0 && denies != null && finalDenies.getAssignments().size() > 0) {
      errors.add("You have defined granted assignments and denied assignments => granted assignments will be ignored");
    }
    
    Collection<String> grantedAssignments = Lists.newArrayList();
    // The same rule applies to assignments: any denied assignment discards every granted one,
    // leaving entry to granted logins only.
    if (finalGrants != null && (finalDenies == null || finalDenies.getAssignments().size() == 0)) {
      grantedAssignments.addAll(finalGrants.getAssignments());
    }
    Collection<String> deniedLogins = Lists.newArrayList();
    if (finalDenies != null) {
      deniedLogins.addAll(finalDenies.getLogins());
    }
    Collection<String> deniedAssignments = Lists.newArrayList();
    if (finalDenies != null) {
      deniedAssignments.addAll(finalDenies.getAssignments());
    }
    
    // Both flags are false here, since either one would have returned above.
    ComputedSecurity computed = new ComputedSecurity(grantAll, denyAll);
    computed.grantedLogins.addAll(grantedLogins);
    computed.grantedAssignments.addAll(grantedAssignments);
    computed.deniedLogins.addAll(deniedLogins);
    computed.deniedAssignments.addAll(deniedAssignments);
    computed.errors.addAll(errors);
    return computed;
  }
  
  /**
   * ORs the all flags and concatenates logins and assignments in input order, keeping duplicates.
   * An empty input gives a holder with the flag false and empty lists. Guava's builder throws
   * NullPointerException on a null login or assignment.
   */
  private UserInformationsHolder merge(Iterable<UserInformationsHolder> holders) {
    boolean grantAll = false;
    Builder<String> loginsBuilder = ImmutableList.builder();
    Builder<String> assignmentsBuilder = ImmutableList.builder();
    for (UserInformationsHolder holder:holders) {
      if (holder.isAll()) {
        grantAll = true;
      }
      loginsBuilder.addAll(holder.getLogins());
      assignmentsBuilder.addAll(holder.getAssignments());
    }
    UserInformationsHolder finalHolder = new UserInformationsHolder(grantAll);
    Iterables.addAll(finalHolder.getLogins(), loginsBuilder.build());
    Iterables.addAll(finalHolder.getAssignments(), assignmentsBuilder.build());
    return finalHolder;
  }

  /**
   * Holds the resolved rules. The sets drop duplicate names, and the enclosing class's predicate
   * reads the private members directly.
   */
  protected static class ComputedSecurity {
    
    private final boolean grantAll;
    private final boolean denyAll;
    
    private final Set<String> grantedLogins = Sets.newHashSet();
    private final Set<String> deniedLogins = Sets.newHashSet();
    
    private final Set<String> grantedAssignments = Sets.newHashSet();
    private final Set<String> deniedAssignments = Sets.newHashSet();
    
    /**
     * Conflict messages from compute, in the order they were found.
     */
    private final Collection<String> errors = Lists.newArrayList();
    
    private ComputedSecurity(boolean grantAll, boolean denyAll) {
      super();
      this.grantAll = grantAll;
      this.denyAll = denyAll;
    }

    private boolean isGrantAll() {
      return grantAll;
    }

    private boolean isDenyAll() {
      return denyAll;
    }

    private Set<String> getGrantedLogins() {
      // Returns a new empty set when either flag is set, so the stored names are hidden and adding
      // to the result changes nothing.
      return !isGrantAll() && !isDenyAll() ? grantedLogins : Sets.<String>newHashSet();
    }

    private Set<String> getDeniedLogins() {
      return !isGrantAll() && !isDenyAll() ? deniedLogins : Sets.<String>newHashSet();
    }

    private Set<String> getGrantedAssignments() {
      return !isGrantAll() && !isDenyAll() ? grantedAssignments : Sets.<String>newHashSet();
    }
    
    private Set<String> getDeniedAssignments() {
      return !isGrantAll() && !isDenyAll() ? deniedAssignments : Sets.<String>newHashSet();
    }
    
    /**
     * Conflict messages are always logged at error level; the rule dump needs info to be enabled
     * and is wrapped in verbose marker lines.
     */
    protected void print(LoggerWrapper logger) {
      if (errors.size() > 0) {
        logger.error("######## CAS SECURITY ERRORS ########");
        for (String e:errors) {
          logger.error("[CAS SECURITY] ERROR : {}", e);
        }
      }
      if (logger.isVerboseEnabled()) {
        logger.verbose("######## CAS SECURITY DUMP ########");
      }
      if (logger.isInfoEnabled()) {
        if (grantAll) {
          logger.info("[CAS SECURITY] Grant all");
        }
        if (denyAll) {
          logger.info("[CAS SECURITY] Deny all");
        }
        if (getGrantedLogins().size() > 0) {
          logger.info("[CAS SECURITY] Granted users : '{}'", Joiner.on("', '").join(getGrantedLogins()));
        } else {
          logger.info("[CAS SECURITY] No granted users");
        }
        if (getGrantedAssignments().size() > 0) {
          logger.info("[CAS SECURITY] Granted user assignments : '{}'", Joiner.on("', '").join(getGrantedAssignments()));
        } else {
          logger.info("[CAS SECURITY] No granted assignments");
        }
        if (getDeniedLogins().size() > 0) {
          logger.info("[CAS SECURITY] Denied users : '{}'", Joiner.on("', '").join(getDeniedLogins()));
        } else {
          logger.info("[CAS SECURITY] No denied users");
        }
        if (getDeniedAssignments().size() > 0) {
          logger.info("[CAS SECURITY] Denied user assignments : '{}'", Joiner.on("', '").join(getDeniedAssignments()));
        } else {
          logger.info("[CAS SECURITY] No denied assignments");
        }
      }
      if (logger.isVerboseEnabled()) {
        logger.verbose("######## CAS SECURITY DUMP ########");
      }
    }
  }
}
