/*
 * Guards CAS access with rules read from an XML file in the connectors config directory.
 * getInstance lazily builds one shared instance; if no file exists, it first writes a default file
 * followed by commented samples, and it wraps the file in a reloadable reader.
 * getSecurityPredicate returns predicates that, on each check, reload the rules when the file has
 * changed, store the computed rules in this instance and delegate to CASSecurityConfig's
 * predicate. getInstance must succeed before any predicate exists; main runs a manual check
 * against one sample user.
 */
package com.dalvaza.enovia.api.rest.server.config;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.files.ReloadableConfigFile;
import com.dalvaza.papi.enovia.commons.files.ReloadableFile;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.serialization.Serializer;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CASSecurity {
  
  private final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(CASSecurity.class);
  
  private static final Object INSTANCE_LOCK = new Object(); 
  /**
   * Written only while holding INSTANCE_LOCK; the unlocked read in getInstance is the fast path.
   */
  private static CASSecurity INSTANCE;
  
  private final ReloadableConfigFile<CASSecurityConfig> configFile;
  /**
   * Shared by every predicate this instance hands out. It is null until the first check and is
   * replaced, together with computedConfiguration, on each reload.
   */
  private CASSecurityConfig.ComputedSecurity computedSecurity = null;
  private CASSecurityConfig computedConfiguration = null;
  
  private CASSecurity(ReloadableConfigFile<CASSecurityConfig> configFile) {
    super();
    this.configFile = configFile;
  }

  public static final CASSecurity getInstance() throws Exception {
    if (INSTANCE != null) {
      return INSTANCE;
    }
    // The second check inside the lock keeps two threads from both writing the default file and
    // creating two instances; if writing throws, INSTANCE stays null and the next call retries.
    synchronized (INSTANCE_LOCK) {
      if (INSTANCE != null) {
        return INSTANCE;
      }
      
      LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(CASSecurity.class);
      
      CASSecuritySerializer serializer = new CASSecuritySerializer();
      File configFile = getConfigFile();
      if (!configFile.exists()) {
        logger.info("[CAS SECURITY] Generating configuration file '{}' with default mode (only VPLMAdmin users are authorized)", configFile);
        CASSecurityConfig configuration = CASSecurityConfig.defaultConfig();
        StringBuilder builder = new StringBuilder(JAXBUtils.marshal(configuration, true)).append("\n\n");
        
        for (Pair<String, CASSecurityConfig> pair : CASSecurityConfig.getConfigSamples()) {
          // Samples go inside XML comments after the active document, so a parser skips them and
          // only the default configuration takes effect.
          builder.append("<!-- Config sample : ").append(pair.getValue0()).append("-->\n\n");
          builder.append("<!--").append(JAXBUtils.marshal(pair.getValue1(), true)).append("-->\n\n");
        }
        
        try (FileOutputStream fileStream = new FileOutputStream(configFile);
            BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);)
        {
          // getBytes uses the platform default charset.
          bufferedStream.write(builder.toString().getBytes());
        }
        logger.info("[CAS SECURITY] Config file '{}' written on disk", configFile.getAbsolutePath());
      }
      INSTANCE = new CASSecurity(new ReloadableConfigFile<CASSecurityConfig>(new ReloadableFile(configFile, 30, TimeUnit.SECONDS), serializer));
      return INSTANCE;
    }
  }
  
  private static final File getConfigFile() {
    return new File(ConnectorsEnvironment.getInstance().getConfigDir(), "ERAgentRestAPICASSecurity.xml").getAbsoluteFile();
  }
  
  /**
   * cachedPredicate belongs to each returned predicate, while the computed rules live in this
   * shared instance, so several predicates can serve from one loaded file.
   */
  public Predicate<CASUser> getSecurityPredicate() throws Exception {
    return new Predicate<CASUser>() {
      
      Predicate<CASUser> cachedPredicate = null;
      
      @Override
      public boolean apply(final CASUser user) {
        if (computedSecurity == null || configFile.isNewVersionAvailable()) {
          CASSecurityConfig configuration;
          // When computedSecurity is still null but no new version is reported, an empty
          // CASSecurityConfig is used. Its computed rules grant no login or assignment, so every
          // user is rejected until a file version is loaded.
          if (configFile.isNewVersionAvailable()) {
            try {
              configuration = configFile.get();
            } catch (Exception e) {
              logger.error("[CAS SECURITY] Cannot load CAS Security configuration file", e);
              throw new IllegalStateException("[CAS SECURITY] Cannot load CAS Security configuration file", e);
            }
          } else {
            configuration = new CASSecurityConfig();
          }
          // Both shared fields are set before the predicate is built from them, and the computed
          // rules and any conflict messages are logged on every reload.
          computedConfiguration = configuration;
          computedSecurity = configuration.compute();
          logger.info("Reloading CAS security config '{}'", CASSecurity.getConfigFile());
          computedSecurity.print(logger);
          cachedPredicate = configuration.predicate(computedSecurity);
        } else if (cachedPredicate == null) {
          // Reached when another predicate has already loaded the current rules, so this one only
          // builds its own cache from the shared fields.
          cachedPredicate = computedConfiguration.predicate(computedSecurity);
        }
        return cachedPredicate.apply(user); 
      }
      
      @Override
      public String toString() {
        return CASSecurity.getConfigFile().getAbsolutePath();
      }
    };
  }
  
  private static final class CASSecuritySerializer implements Serializer<CASSecurityConfig> {

    @Override
    public String serialize(CASSecurityConfig object) throws Exception {
      // Marshals with formatting, the same way the default file is written.
      return JAXBUtils.marshal(object, true);
    }

    @Override
    public CASSecurityConfig deserialize(String content) throws Exception {
      return JAXBUtils.unmarshal(CASSecurityConfig.class, content);
    }
    
  }
  
  public static void main(String[] args) throws Exception {
    new LogConfigurationHelper(new LogConfig("INFO", "run", "CASSecurity.log", true)).configure();
    CASSecurity instance = CASSecurity.getInstance();
    for (CASUser user : getSampleCASUsers()) {
      // Sample users return a null passphrase, so a non-null decrypted passphrase never matches
      // them and each is reported as denied.
      if (CASSecurity.getInstance().getSecurityPredicate().apply(user)) {
        instance.logger.info("User '{}' has access granted", user);
      } else {
        instance.logger.info("User '{}' has access denied", user);
      }
    }
  }
  
  private static Iterable<CASUser> getSampleCASUsers() {
    Map<String, List<String>> logins2Assignments = Maps.newHashMap();
    logins2Assignments.put("sampleuser", Lists.newArrayList(new String[]{"ctx1","ctx2"}));
    List<CASUser> casUsers = Lists.newArrayList();
    // login is final, so each anonymous user captures its own key; its assignments are read from
    // the map on every call.
    for (final String login:logins2Assignments.keySet()) {
      casUsers.add(new CASUser() {
        @Override
        public String getLogin() {
          return login;
        }
        
        @Override
        public Iterable<String> getAssignments() {
          return logins2Assignments.get(login);
        }
        
        @Override
        public String toString() {
          return new StringBuilder("login='").append(login).append("', assignments='").append(Joiner.on("', '").join(getAssignments())).append("'").toString();
        }

        @Override
        public String getPassphrase() {
          return null;
        }
      });
    }
    
    return casUsers;
  }
}
