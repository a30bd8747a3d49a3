/*
 * Builds a DataModelHolder describing the ENOVIA schema (business object types, relationship types
 * and interfaces, with their attribute data types) from MQL "list ... dump tcl" output.
 * getDataModelHolder is the only public method: it reads six combined result files from a
 * per-source cache directory, runs MQL for any that are missing or older than the configured
 * lifetime, and writes those results back. It then parses each pair of strings (definitions plus
 * attribute types) into holders. The getMQL* methods first list all names, split them into
 * partition patterns, and run one command per pattern through excecuteMQLCommand, which keeps its
 * own .tcl files in the same directory. Parsing maps each child of a tcl node to a select by its
 * position in the matching *_SELECTS list, and input that ends inside an unclosed record wipes the
 * .tcl files and restarts the whole load.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.datamodel.AttributeHolder;
import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.datamodel.DataTypeHolder;
import com.dalvaza.enovia.api.client.datamodel.DataTypeRefHolder;
import com.dalvaza.enovia.api.client.datamodel.InterfaceHolder;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.helper.MQLCommands;
import com.dalvaza.enovia.api.error.EnoviaErrorCodes;
import com.dalvaza.enovia.api.error.EnoviaException;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.util.DateFormatUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the connection, the cache subdirectory name and the cache lifetime. Every call to
 * getDataModelHolder reads and writes files under the build directory, so instances built with the
 * same source share one set of cache files.
 */
@Deprecated
public class AdminTypesFetcher {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AdminTypesFetcher.class);

    /**
     * Message of the exception the parsers throw when input ends inside an unclosed record.
     * getDataModelHolder compares exception messages with this exact text to tell a damaged cache
     * file from any other failure, so no other exception thrown during parsing may carry it.
     */
    private static final String CORRUPTED_CACHE_MESSAGE = "CORRUPTED_CACHE";

    /**
     * Select keys for business object types. Besides naming MQL selects, these strings are
     * compared with the entries of BO_SELECTS while parsing, so each value must be unique within
     * that list.
     */
    private static final String ID_BOTYPE_SELECT = "id";
    private static final String MODIFIED_BOTYPE_SELECT = "modified.generic";
    private static final String DERIVED_BOTYPE_SELECT = "derived.id";
    private static final String POLICY_BOTYPE_SELECT = "policy";
    private static final String ABSTRACT_BOTYPE_SELECT = "abstract";
    private static final String NAME_BOTYPE_SELECT = "name";
    private static final String ATTRIBUTE_BOTYPE_SELECT = "immediateattribute";
    private static final String ATTRIBUTE_TYPE_BOTYPE_SELECT = "immediateattribute.type";
    private static final String FROM_BOTYPE_SELECT = "fromrel";
    private static final String TO_BOTYPE_SELECT = "torel";

    /**
     * Order matters. The n-th entry becomes $n in the all-types command built with
     * getSelectVars(0, BO_SELECTS), and getRawBusinessObjectTypes reads the child at index n of a
     * parsed node as this list's n-th select. With this order, index 0 is id, 3 is policy, 5 is
     * name and 8 is torel.
     */
    private static final List<String> BO_SELECTS = Lists.newArrayList(ID_BOTYPE_SELECT, MODIFIED_BOTYPE_SELECT, DERIVED_BOTYPE_SELECT, POLICY_BOTYPE_SELECT, ABSTRACT_BOTYPE_SELECT, NAME_BOTYPE_SELECT, ATTRIBUTE_BOTYPE_SELECT, FROM_BOTYPE_SELECT, TO_BOTYPE_SELECT);
    /**
     * Selects for the per-pattern attribute type command. The pattern takes $1, so these become
     * $2, $3 and $4. When parsed, position 0 is id, 1 is immediateattribute and 2 is
     * immediateattribute.type, and attribute names and types are paired by their order of
     * appearance.
     */
    private static final List<String> BO_ATTRIBUTE_TYPES_SELECTS = Lists.newArrayList(ID_BOTYPE_SELECT, ATTRIBUTE_BOTYPE_SELECT, ATTRIBUTE_TYPE_BOTYPE_SELECT);

    /**
     * Relationship select keys. Several share string values with the business object keys; what
     * matters is only that each value is unique within REL_SELECTS.
     */
    private static final String ID_RELTYPE_SELECT = "id";
    private static final String DERIVED_RELTYPE_SELECT = "derived.id";
    private static final String MODIFIED_RELTYPE_SELECT = "modified.generic";
    private static final String ABSTRACT_RELTYPE_SELECT = "abstract";
    private static final String NAME_RELTYPE_SELECT = "name";
    private static final String FROM_RELTYPE_SELECT = "fromtype.name";
    private static final String TO_RELTYPE_SELECT = "totype.name";
    private static final String FROM_ID_RELTYPE_SELECT = "fromtype.id";
    private static final String TO_ID_RELTYPE_SELECT = "totype.id";
    private static final String ATTRIBUTE_RELTYPE_SELECT = "immediateattribute";
    private static final String ATTRIBUTE_TYPE_RELTYPE_SELECT = "immediateattribute.type";

    /**
     * Same positional contract as BO_SELECTS: 0 id, 1 derived.id, 2 abstract, 3 name, 4
     * modified.generic, 5 fromtype.id, 6 fromtype.name, 7 totype.id, 8 totype.name, 9
     * immediateattribute. Attribute types are not requested here; they come from the separate
     * REL_ATTRIBUTE_TYPES_SELECTS query.
     */
    private static final List<String> REL_SELECTS = Lists.newArrayList(ID_RELTYPE_SELECT, DERIVED_RELTYPE_SELECT, ABSTRACT_RELTYPE_SELECT, NAME_RELTYPE_SELECT, MODIFIED_RELTYPE_SELECT, FROM_ID_RELTYPE_SELECT, FROM_RELTYPE_SELECT, TO_ID_RELTYPE_SELECT, TO_RELTYPE_SELECT, ATTRIBUTE_RELTYPE_SELECT);
    /**
     * Built from the business object constants, which hold the same strings as the relationship
     * ones. This is why getRawRelationshipAttributeTypes compares the entries against the BOTYPE
     * constants.
     */
    private static final List<String> REL_ATTRIBUTE_TYPES_SELECTS = Lists.newArrayList(ID_BOTYPE_SELECT, ATTRIBUTE_BOTYPE_SELECT, ATTRIBUTE_TYPE_BOTYPE_SELECT);

    private static final String ID_INTERFACE_SELECT = "id";
    private static final String MODIFIED_INTERFACE_SELECT = "modified";
    private static final String NAME_INTERFACE_SELECT = "name";
    private static final String DERIVED_INTERFACE_SELECT = "derived.id";
    private static final String ABSTRACT_INTERFACE_SELECT = "abstract";
    private static final String TYPE_ID_INTERFACE_SELECT = "type.id";
    private static final String TYPE_NAME_INTERFACE_SELECT = "type.name";
    private static final String RELATIONSHIP_ID_INTERFACE_SELECT = "relationship.id";
    private static final String RELATIONSHIP_NAME_INTERFACE_SELECT = "relationship.name";
    private static final String ATTRIBUTE_INTERFACE_SELECT = "immediateattribute";
    private static final String ATTRIBUTE_TYPE_INTERFACE_SELECT = "immediateattribute.type";

    /**
     * Positional: 0 id, 1 name, 2 derived.id, 3 abstract, 4 type.id, 5 type.name, 6
     * relationship.id, 7 relationship.name, 8 immediateattribute. getRawInterfaceTypes pairs the
     * type.id values with the type.name values by index, and the relationship.id values with the
     * relationship.name values the same way.
     */
    private static final List<String> INTERFACE_SELECTS = Lists.newArrayList(ID_INTERFACE_SELECT, NAME_INTERFACE_SELECT, DERIVED_INTERFACE_SELECT, ABSTRACT_INTERFACE_SELECT, TYPE_ID_INTERFACE_SELECT, TYPE_NAME_INTERFACE_SELECT, RELATIONSHIP_ID_INTERFACE_SELECT, RELATIONSHIP_NAME_INTERFACE_SELECT, ATTRIBUTE_INTERFACE_SELECT);
    private static final List<String> INTERFACE_ATTRIBUTE_TYPES_SELECTS = Lists.newArrayList(ID_BOTYPE_SELECT, ATTRIBUTE_BOTYPE_SELECT, ATTRIBUTE_TYPE_BOTYPE_SELECT);

    /**
     * The six combined result files that getDataModelHolder checks against the cache lifetime.
     * They end in .tcl, as do the per-command files written by excecuteMQLCommand, and clearCache
     * removes files by that extension.
     */
    private static final String BOS_CACHE_FILE_NAME = "bosCache.tcl";
    private static final String BOS_ATTRIBUTE_TYPES_CACHE_FILE_NAME = "bosAttributeTypesCache.tcl";
    private static final String RELS_CACHE_FILE_NAME = "relsCache.tcl";
    private static final String RELS_ATTRIBUTE_TYPES_CACHE_FILE_NAME = "relsAttributeTypesCache.tcl";
    private static final String INTERFACES_CACHE_FILE_NAME = "interfacesCache.tcl";
    private static final String INTERFACES_ATTRIBUTE_TYPES_CACHE_FILE_NAME = "interfacesAttributeTypesCache.tcl";

    /**
     * Used both to read the server date format and to run every MQL command.
     */
    private final Context enoviaConnection;
    /**
     * Subdirectory of the build directory that holds this fetcher's cache files. When it is empty,
     * getMQLCacheFile places the combined files directly in the build directory.
     */
    private final String source;
    /**
     * Maximum age of the six combined cache files, counted from each file's last modification
     * time. The per-command files of excecuteMQLCommand are not checked against it.
     */
    private final int cacheLifeTimeDuration;
    private final TimeUnit cacheLifeTimeDurationTimeUnit;

    /**
     * Only stores the arguments; no file or server access happens until getDataModelHolder is
     * called.
     */
    public AdminTypesFetcher(Context enoviaConnection, String source, int cacheLifeTimeDuration, TimeUnit cacheLifeTimeDurationTimeUnit) {
        this.enoviaConnection = enoviaConnection;
        this.source = source;
        this.cacheLifeTimeDuration = cacheLifeTimeDuration;
        this.cacheLifeTimeDurationTimeUnit = cacheLifeTimeDurationTimeUnit;
    }

    /**
     * Loads the data model, preferring cached MQL output. The steps run in a fixed order: resolve
     * the date format and fail fast if it is missing, read all six cache files, fetch and store
     * whichever came back empty, then parse types, relationships and interfaces. Each parse needs
     * both strings of its pair, so every fetch finishes before any parsing starts.
     */
    public DataModelHolder getDataModelHolder() throws Exception {
        String enoviaDateTimeFormat = null;
        try {
            // Any throwable from building the format is logged and swallowed here, so a failure
            // only surfaces as the IllegalStateException below.
            final SimpleDateFormat x = DateFormatUtil.initDateFormat(this.enoviaConnection);
            if (x != null) {
                enoviaDateTimeFormat = x.toPattern();
            } else {
                logger.error("Failed to load date time format from ENOVIA connection");
            }
        } catch (Throwable t) {
            logger.warn("Failed to get enovia datetime format pattern", t);
        }
        // Null and empty both mean that no pattern was obtained. The holder needs one, so in that
        // case nothing is read or fetched.
        if (StringUtils.isEmpty(enoviaDateTimeFormat)) {
            throw new IllegalStateException("Failed to get ENOVIA datetime format");
        }
        final DataModelHolder dmh = new DataModelHolder(enoviaDateTimeFormat);

        //FETCH FROM CACHE
        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading bos from cache");
        }
        // Each read returns null when the file is absent or has outlived the configured lifetime,
        // and an expired file is also deleted. An existing but empty file yields an empty string,
        // which counts as empty below as well.
        final String mqlbos = getMQLCachedContent(BOS_CACHE_FILE_NAME);
        if (logger.isVerboseEnabled()) {
            logger.verbose("Bos loaded from cache");
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading bos attributes from cache");
        }
        final String mqlbosAtts = getMQLCachedContent(BOS_ATTRIBUTE_TYPES_CACHE_FILE_NAME);
        if (logger.isVerboseEnabled()) {
            logger.verbose("Bos attributes loaded from cache");
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading rels from cache");
        }
        final String mqlrels = getMQLCachedContent(RELS_CACHE_FILE_NAME);
        if (logger.isVerboseEnabled()) {
            logger.verbose("Rels loaded from cache");
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading rels attributes from cache");
        }
        final String mqlrelsAtts = getMQLCachedContent(RELS_ATTRIBUTE_TYPES_CACHE_FILE_NAME);
        if (logger.isVerboseEnabled()) {
            logger.verbose("Rels attributes loaded from cache");
        }

        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading interfaces from cache");
        }
        final String mqlinterfaces = getMQLCachedContent(INTERFACES_CACHE_FILE_NAME);
        if (logger.isVerboseEnabled()) {
            logger.verbose("Interfaces loaded from cache");
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading interfaces attributes from cache");
        }
        final String mqlinterfacesAtts = getMQLCachedContent(INTERFACES_ATTRIBUTE_TYPES_CACHE_FILE_NAME);
        if (logger.isVerboseEnabled()) {
            logger.verbose("Interfaces attributes loaded from cache");
        }

        final String mqlbosResolved;
        // An empty combined result triggers a fetch for this part only. The result is written
        // back, so later calls within the lifetime read it from disk. The six parts are decided
        // independently, so one call may mix freshly fetched and cached parts.
        if (StringUtils.isEmpty(mqlbos)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Loading bus types from MQL command");
            }
            // This fetch may itself be answered from per-command files written by an earlier run,
            // because excecuteMQLCommand applies no age check.
            mqlbosResolved = getMQLBusinessObjectTypes();
            if (logger.isVerboseEnabled()) {
                logger.verbose("Bus types loaded from MQL command");
            }
            setMQLCachedContent(BOS_CACHE_FILE_NAME, mqlbosResolved);
            if (logger.isVerboseEnabled()) {
                logger.verbose("Bus types cache set");
            }
        } else {
            mqlbosResolved = mqlbos;
        }

        final String mqlbosAttsResolved;
        if (StringUtils.isEmpty(mqlbosAtts)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Loading bus attributes from MQL command");
            }
            mqlbosAttsResolved = getMQLBusinessObjectTypeAttributeTypes();
            if (logger.isVerboseEnabled()) {
                logger.verbose("Bus attributes loaded from MQL command");
            }
            setMQLCachedContent(BOS_ATTRIBUTE_TYPES_CACHE_FILE_NAME, mqlbosAttsResolved);
            if (logger.isVerboseEnabled()) {
                logger.verbose("Bus attributes cache set");
            }
        } else {
            mqlbosAttsResolved = mqlbosAtts;
        }

        final String mqlrelsResolved;
        if (StringUtils.isEmpty(mqlrels)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Loading rel types from MQL command");
            }
            mqlrelsResolved = getMQLRelationshipTypes();
            if (logger.isVerboseEnabled()) {
                logger.verbose("Rel types loaded from MQL command");
            }
            setMQLCachedContent(RELS_CACHE_FILE_NAME, mqlrelsResolved);
            if (logger.isVerboseEnabled()) {
                logger.verbose("Rel types cache set");
            }
        } else {
            mqlrelsResolved = mqlrels;
        }

        final String mqlrelsAttsResolved;
        if (StringUtils.isEmpty(mqlrelsAtts)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Loading rel attributes from MQL command");
            }
            mqlrelsAttsResolved = getMQLRelationshipTypeAttributeTypes();
            if (logger.isVerboseEnabled()) {
                logger.verbose("Rel attributes loaded from MQL command");
            }
            setMQLCachedContent(RELS_ATTRIBUTE_TYPES_CACHE_FILE_NAME, mqlrelsAttsResolved);
            if (logger.isVerboseEnabled()) {
                logger.verbose("Rel attributes cache set");
            }
        } else {
            mqlrelsAttsResolved = mqlrelsAtts;
        }

        final String mqlinterfacesResolved;
        if (StringUtils.isEmpty(mqlinterfaces)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Loading interface from MQL command");
            }
            mqlinterfacesResolved = getMQLInterfaceTypes();
            if (logger.isVerboseEnabled()) {
                logger.verbose("Interface loaded from MQL command");
            }
            setMQLCachedContent(INTERFACES_CACHE_FILE_NAME, mqlinterfacesResolved);
            if (logger.isVerboseEnabled()) {
                logger.verbose("Interface cache set");
            }
        } else {
            mqlinterfacesResolved = mqlinterfaces;
        }

        final String mqlinterfacesAttsResolved;
        if (StringUtils.isEmpty(mqlinterfacesAtts)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Loading interface attributes from MQL command");
            }
            mqlinterfacesAttsResolved = getMQLInterfaceAttributeTypes();
            if (logger.isVerboseEnabled()) {
                logger.verbose("Interface attributes loaded from MQL command");
            }
            setMQLCachedContent(INTERFACES_ATTRIBUTE_TYPES_CACHE_FILE_NAME, mqlinterfacesAttsResolved);
            if (logger.isVerboseEnabled()) {
                logger.verbose("Interface attributes cache set");
            }
        } else {
            mqlinterfacesAttsResolved = mqlinterfacesAtts;
        }

        //GET RAW BUS TYPES
        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading RAW bus types");
        }
        try {
            // Business object and relationship holders go into the same data type list. A
            // CORRUPTED_CACHE failure deletes every .tcl file for this source and reloads from
            // scratch through a recursive call that builds a new holder; any other failure is
            // wrapped and rethrown.
            dmh.getDataTypes().addAll(getRawBusinessObjectTypes(mqlbosResolved, mqlbosAttsResolved));
        } catch (Exception e) {
            if (CORRUPTED_CACHE_MESSAGE.equals(e.getMessage())) {
                logger.error("BusinessObject types cache is corrupted");
                clearCache();
                // The recursive call repeats everything, including the date format lookup. Because
                // the files were just deleted, it fetches all six parts again from MQL.
                return getDataModelHolder();
            } else {
                throw new Exception("Cannot load datamodel", e);
            }
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("RAW bus types loaded");
        }

        //GET RAW REL TYPES
        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading RAW rels types");
        }
        try {
            // Same recovery as for business object types. dmh already holds the business object
            // types at this point, but the recursive call starts from a new holder, so nothing is
            // added twice.
            dmh.getDataTypes().addAll(getRawRelationshipTypes(mqlrelsResolved, mqlrelsAttsResolved));
        } catch (Exception e) {
            if (CORRUPTED_CACHE_MESSAGE.equals(e.getMessage())) {
                logger.error("Relationship types cache is corrupted");
                clearCache();
                return getDataModelHolder();
            } else {
                throw new Exception("Cannot load datamodel", e);
            }
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("RAW rel types loaded");
        }

        //GET RAW INTERFACE TYPES
        if (logger.isVerboseEnabled()) {
            logger.verbose("Loading RAW interface types");
        }
        try {
            // Interfaces go into their own list; the recovery path is the same as for the data
            // types above.
            dmh.getInterfaces().addAll(getRawInterfaceTypes(mqlinterfacesResolved, mqlinterfacesAttsResolved));
        } catch (Exception e) {
            if (CORRUPTED_CACHE_MESSAGE.equals(e.getMessage())) {
                logger.error("Relationship types cache is corrupted");
                clearCache();
                return getDataModelHolder();
            } else {
                throw new Exception("Cannot load datamodel", e);
            }
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("RAW interface types loaded");
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("Returning datamodel holder");
        }
        return dmh;
    }

    /**
     * Deletes every file ending in .tcl directly inside buildDir/source, without descending into
     * subdirectories. This covers both the combined files and the per-command files, so the next
     * load reruns every MQL command. A failure on one file is logged and the loop continues with
     * the next.
     */
    private void clearCache() {
        logger.info("Datamodel cache is corrupted clearing it");
        for (File file : FileUtils.listFiles(new File(ConnectorsEnvironment.getInstance().getBuildDir(), source), new String[]{"tcl"}, false)) {
            logger.info("Deleting file '{}'", file);
            try {
                FileUtils.deleteQuietly(file);
            } catch (Throwable t) {
                logger.error("[FATAL] cannot delete file '{}'", t, file);
            }
        }
    }

    /**
     * Resolves the path of a combined cache file. With a non-empty source, the subdirectory is
     * created on demand with mkdir, which creates one level only. If the build directory itself is
     * missing, the subdirectory is not created and the later write fails with an IOException.
     */
    private File getMQLCacheFile(String fileName) {
        if (StringUtils.isEmpty(source)) {
            return new File(ConnectorsEnvironment.getInstance().getBuildDir(), fileName);
        } else {
            File basedir = new File(ConnectorsEnvironment.getInstance().getBuildDir(), source);
            if (!basedir.exists()) {
                basedir.mkdir();
            }
            return new File(basedir, fileName);
        }
    }

    /**
     * Returns the file content, or null when the file is missing or expired. Example: with a
     * lifetime of 12 HOURS, a file last modified 13 hours ago has a limit one hour in the past, so
     * it is deleted and null is returned; a file modified 11 hours ago is read.
     */
    private String getMQLCachedContent(String fileName) throws IOException {
        File mqlCacheFile = getMQLCacheFile(fileName);
        if (mqlCacheFile.exists()) {
            //Check cache expiration based on duration
            if (DateTimeWrapper.newDateTime(mqlCacheFile.lastModified(), TimeUnit.MILLISECONDS).plus(cacheLifeTimeDuration, cacheLifeTimeDurationTimeUnit).before(DateTimeWrapper.now())) {
                //Reached end of life
                FileUtils.deleteQuietly(mqlCacheFile);
                return null;
            } else {
                InputStream mqlCacheInputStream = new FileInputStream(mqlCacheFile);
                ByteArrayOutputStream mqlBytesStream = new ByteArrayOutputStream();
                IOUtils.copy(mqlCacheInputStream, mqlBytesStream);
                mqlCacheInputStream.close();
                mqlBytesStream.close();
                // Decodes with the platform default charset, the same one setMQLCachedContent uses
                // when encoding.
                return new String(mqlBytesStream.toByteArray());
            }
        } else {
            return null;
        }
    }

    /**
     * Overwrites the file with the MQL result, encoded with the platform default charset. Writing
     * updates the modification time, which restarts the file's lifetime.
     */
    private void setMQLCachedContent(String fileName, String mqlResponse) throws IOException {
        final File mqlCacheFile = getMQLCacheFile(fileName);
        final FileOutputStream mqlCache = new FileOutputStream(mqlCacheFile);
        mqlCache.write(mqlResponse.getBytes());
        mqlCache.close();
    }

    /**
     * Parses the combined business object dump into one DataTypeHolder per tcl node that has
     * children. The attribute type map is built first, so each attribute can be typed by looking
     * up the type id and then the attribute name. An empty name, or a name with no entry in the
     * map, gets an untyped AttributeHolder.
     */
    private Collection<DataTypeHolder> getRawBusinessObjectTypes(String mqlbos, String mqlbosAtts) throws Exception {
        Map<String, Map<String, DataType>> rba = getRawBusinessObjectAttributeTypes(mqlbosAtts);
        BufferedReader br = new BufferedReader(new StringReader(mqlbos));
        String line = br.readLine();
        List<DataTypeHolder> mdb = Lists.newArrayList();
        while (line != null) {
            // A record may be split across lines, so lines are joined, with no separator, until
            // the text ends with a closing brace. Running out of input first signals
            // CORRUPTED_CACHE, so the caller rebuilds the cache. A tcl parse error is instead a
            // plain failure that ends the load.
            while (!StringUtils.endsWith(line, "}")) {
                String nline = br.readLine();
                if (nline == null) {
                    throw new Exception(CORRUPTED_CACHE_MESSAGE);
                }
                line = line + nline;
            }
            SimpleTclTreeParser t = new SimpleTclTreeParser(line);
            if (t.getError() != null) {
                throw new Exception("Failed to parse tcl '" + line + "'", t.getError());
            }
            // These values are declared once per line, not per node, so all nodes parsed from one
            // line share them and their lists.
            String mname = null;
            String mmodified = null;
            String mid = null;
            String mderivedid = null;
            boolean misabstract = false;
            List<String> mfroms = Lists.newArrayList();
            List<String> mtos = Lists.newArrayList();
            List<String> matts = Lists.newArrayList();
            List<String> mpolicies = Lists.newArrayList();
            for (final Iterator<TclNode> it = t.iterator(); it.hasNext();) {
                final TclNode e = it.next();
                if (CollectionUtils.isNotEmpty(e.getChildren())) {
                    // The child index selects the meaning: child i holds the values of
                    // BO_SELECTS.get(i). For example, child 5 is name and child 6 is
                    // immediateattribute; children at index 9 or beyond are ignored.
                    for (int i = 0; i < e.getChildren().size(); i++) {
                        final TclNode child = e.getChildren().get(i);
                        if (CollectionUtils.isNotEmpty(child.getChildren())) {
                            // Each grandchild is one value. Single-valued selects keep the last
                            // value seen, while policy, fromrel, torel and immediateattribute
                            // gather every value into their lists.
                            for (TclNode el2 : child.getChildren()) {
                                if (i < BO_SELECTS.size()) {
                                    String currentSelect = BO_SELECTS.get(i);
                                    if (NAME_BOTYPE_SELECT.equals(currentSelect)) {
                                        mname = el2.getData();
                                    } else if (MODIFIED_BOTYPE_SELECT.equals(currentSelect)) {
                                        mmodified = el2.getData();
                                    } else if (ID_BOTYPE_SELECT.equals(currentSelect)) {
                                        mid = el2.getData();
                                    } else if (DERIVED_BOTYPE_SELECT.equals(currentSelect)) {
                                        mderivedid = el2.getData();
                                    } else if (ABSTRACT_BOTYPE_SELECT.equals(currentSelect)) {
                                        // Any value other than true, in any letter case, counts as
                                        // not abstract.
                                        misabstract = "true".equalsIgnoreCase(el2.getData());
                                    } else if (FROM_BOTYPE_SELECT.equals(currentSelect)) {
                                        mfroms.add(el2.getData());
                                    } else if (TO_BOTYPE_SELECT.equals(currentSelect)) {
                                        mtos.add(el2.getData());
                                    } else if (ATTRIBUTE_BOTYPE_SELECT.equals(currentSelect)) {
                                        matts.add(el2.getData());
                                    } else if (POLICY_BOTYPE_SELECT.equals(currentSelect)) {
                                        mpolicies.add(el2.getData());
                                    }
                                }
                            }
                        }
                    }
                    // Built only after all children of the node are read, so the holder gets the
                    // final values. Policies go through the constructor, while froms and tos are
                    // copied in afterwards.
                    DataTypeHolder dth = new DataTypeHolder(mname, mmodified, mid, mderivedid, mpolicies, misabstract, ObjectType.BUSINESS_OBJECT);
                    for (String att : matts) {
                        if (StringUtils.isNotEmpty(att) && rba.containsKey(mid) && rba.get(mid).containsKey(att)) {
                            dth.getAttributes().add(new AttributeHolder(att, rba.get(mid).get(att)));
                        } else {
                            dth.getAttributes().add(new AttributeHolder(att));
                        }
                    }
                    dth.getFroms().addAll(mfroms);
                    dth.getTos().addAll(mtos);
                    mdb.add(dth);
                }
            }
            // Records joined above have already consumed their continuation lines, so reading
            // resumes after them.
            line = br.readLine();
        }
        br.close();
        return mdb;
    }

    /**
     * Builds a map from type id to attribute name to data type, using the positions of
     * BO_ATTRIBUTE_TYPES_SELECTS. For example, a record with id X, names [A, B] and type names
     * [t1, t2] adds X mapped to {A: fromENOVIAName(t1), B: fromENOVIAName(t2)}.
     */
    private Map<String, Map<String, DataType>> getRawBusinessObjectAttributeTypes(String mqlbosAtts) throws Exception {
        BufferedReader br = new BufferedReader(new StringReader(mqlbosAtts));
        String line = br.readLine();
        Map<String, Map<String, DataType>> mbra = Maps.newHashMap();
        while (line != null) {
            while (!StringUtils.endsWith(line, "}")) {
                String nline = br.readLine();
                if (nline == null) {
                    throw new Exception(CORRUPTED_CACHE_MESSAGE);
                }
                line = line + nline;
            }
            SimpleTclTreeParser t = new SimpleTclTreeParser(line);
            if (t.getError() != null) {
                throw new Exception("Failed to parse tcl '" + line + "'", t.getError());
            }
            String mid = null;
            List<String> matts = Lists.newArrayList();
            List<DataType> mattTypes = Lists.newArrayList();
            for (final Iterator<TclNode> it = t.iterator(); it.hasNext();) {
                final TclNode e = it.next();
                if (CollectionUtils.isNotEmpty(e.getChildren())) {
                    for (int i = 0; i < e.getChildren().size(); i++) {
                        final TclNode child = e.getChildren().get(i);
                        if (CollectionUtils.isNotEmpty(child.getChildren())) {
                            for (TclNode el2 : child.getChildren()) {
                                if (i < BO_ATTRIBUTE_TYPES_SELECTS.size()) {
                                    String currentSelect = BO_ATTRIBUTE_TYPES_SELECTS.get(i);
                                    if (ID_BOTYPE_SELECT.equals(currentSelect)) {
                                        mid = el2.getData();
                                    } else if (ATTRIBUTE_BOTYPE_SELECT.equals(currentSelect)) {
                                        matts.add(el2.getData());
                                    } else if (ATTRIBUTE_TYPE_BOTYPE_SELECT.equals(currentSelect)) {
                                        // One entry is added per value, so this list stays aligned
                                        // by index with matts.
                                        mattTypes.add(DataType.fromENOVIAName(el2.getData()));
                                    }
                                }
                            }
                        }
                    }
                    // Records without an id are dropped. Names and types are paired by index, so
                    // unequal counts throw a plain exception that ends the load rather than
                    // rebuilding the cache. A type with no attributes gets no inner map, and a
                    // repeated id adds to its existing map, overwriting equal names.
                    if (StringUtils.isNotEmpty(mid)) {
                        if (matts.size() != mattTypes.size()) {
                            throw new Exception("BusinessObject attribute names do not match types list (id='" + mid + "')");
                        }
                        for (int i = 0; i < matts.size(); i++) {
                            if (!mbra.containsKey(mid)) {
                                mbra.put(mid, Maps.<String, DataType>newHashMap());
                            }
                            mbra.get(mid).put(matts.get(i), mattTypes.get(i));
                        }
                    }
                }
            }
            line = br.readLine();
        }
        br.close();
        return mbra;
    }

    /**
     * Relationship counterpart of getRawBusinessObjectTypes, using REL_SELECTS positions and the
     * same line joining and corruption rule. It also keeps the from and to type ids in lists
     * parallel to the from and to type names.
     */
    private Collection<DataTypeHolder> getRawRelationshipTypes(String mqlrels, String mqlrelsAtts) throws Exception {
        Map<String, Map<String, DataType>> rra = getRawRelationshipAttributeTypes(mqlrelsAtts);
        BufferedReader br = new BufferedReader(new StringReader(mqlrels));
        Collection<DataTypeHolder> mdb = Lists.newArrayList();
        String line = br.readLine();
        while (line != null) {
            while (!StringUtils.endsWith(line, "}")) {
                String nline = br.readLine();
                if (nline == null) {
                    throw new Exception(CORRUPTED_CACHE_MESSAGE);
                }
                line = line + nline;
            }
            SimpleTclTreeParser t = new SimpleTclTreeParser(line);
            if (t.getError() != null) {
                throw new Exception("Failed to parse tcl '" + line + "'", t.getError());
            }

            boolean misabstract = false;
            String mname = null;
            String mmodified = null;
            String mid = null;
            String mderivedid = null;
            List<String> mfroms = Lists.newArrayList();
            List<String> mtos = Lists.newArrayList();
            List<String> mfromIds = Lists.newArrayList();
            List<String> mtoIds = Lists.newArrayList();
            List<String> matts = Lists.newArrayList();
            // Child i holds the values of REL_SELECTS.get(i); for example, child 3 is name, child
            // 5 is fromtype.id and child 6 is fromtype.name.
            for (final Iterator<TclNode> it = t.iterator(); it.hasNext();) {
                final TclNode e = it.next();
                if (CollectionUtils.isNotEmpty(e.getChildren())) {
                    for (int i = 0; i < e.getChildren().size(); i++) {
                        final TclNode child = e.getChildren().get(i);
                        if (CollectionUtils.isNotEmpty(child.getChildren())) {
                            for (TclNode el2 : child.getChildren()) {
                                if (i < REL_SELECTS.size()) {
                                    String currentSelect = REL_SELECTS.get(i);
                                    if (NAME_RELTYPE_SELECT.equals(currentSelect)) {
                                        mname = el2.getData();
                                    } else if (ABSTRACT_RELTYPE_SELECT.equals(currentSelect)) {
                                        misabstract = "true".equalsIgnoreCase(el2.getData());
                                    } else if (MODIFIED_RELTYPE_SELECT.equals(currentSelect)) {
                                        mmodified = el2.getData();
                                    } else if (ID_RELTYPE_SELECT.equals(currentSelect)) {
                                        mid = el2.getData();
                                    } else if (DERIVED_RELTYPE_SELECT.equals(currentSelect)) {
                                        mderivedid = el2.getData();
                                    } else if (FROM_RELTYPE_SELECT.equals(currentSelect)) {
                                        mfroms.add(el2.getData());
                                    } else if (FROM_ID_RELTYPE_SELECT.equals(currentSelect)) {
                                        mfromIds.add(el2.getData());
                                    } else if (TO_RELTYPE_SELECT.equals(currentSelect)) {
                                        mtos.add(el2.getData());
                                    } else if (TO_ID_RELTYPE_SELECT.equals(currentSelect)) {
                                        mtoIds.add(el2.getData());
                                    } else if (ATTRIBUTE_RELTYPE_SELECT.equals(currentSelect)) {
                                        matts.add(el2.getData());
                                    }
                                }
                            }
                        }
                    }
                    // Relationships get a null policy list. Their RELATIONSHIP object type is what
                    // distinguishes them from business object types once both sit in the shared
                    // data type list.
                    DataTypeHolder mt = new DataTypeHolder(mname, mmodified, mid, mderivedid, null, misabstract, ObjectType.RELATIONSHIP);

                    for (String att : matts) {
                        if (StringUtils.isNotEmpty(att) && rra.containsKey(mid) && rra.get(mid).containsKey(att)) {
                            mt.getAttributes().add(new AttributeHolder(att, rra.get(mid).get(att)));
                        } else {
                            mt.getAttributes().add(new AttributeHolder(att));
                        }
                    }

                    mt.getFroms().addAll(mfroms);
                    mt.getFromids().addAll(mfromIds);
                    mt.getTos().addAll(mtos);
                    mt.getToids().addAll(mtoIds);
                    mdb.add(mt);
                }
            }
            line = br.readLine();
        }
        br.close();
        return mdb;
    }

    /**
     * Same procedure as getRawBusinessObjectAttributeTypes, applied to relationship attribute
     * types, with positions taken from REL_ATTRIBUTE_TYPES_SELECTS: 0 id, 1 immediateattribute, 2
     * immediateattribute.type.
     */
    private Map<String, Map<String, DataType>> getRawRelationshipAttributeTypes(String mqlrelsAtts) throws Exception {
        BufferedReader br = new BufferedReader(new StringReader(mqlrelsAtts));
        String line = br.readLine();
        Map<String, Map<String, DataType>> mbra = Maps.newHashMap();
        while (line != null) {
            while (!StringUtils.endsWith(line, "}")) {
                String nline = br.readLine();
                if (nline == null) {
                    throw new Exception(CORRUPTED_CACHE_MESSAGE);
                }
                line = line + nline;
            }
            SimpleTclTreeParser t = new SimpleTclTreeParser(line);
            if (t.getError() != null) {
                throw new Exception("Failed to parse tcl '" + line + "'", t.getError());
            }
            String mid = null;
            List<String> matts = Lists.newArrayList();
            List<DataType> mattTypes = Lists.newArrayList();
            for (final Iterator<TclNode> it = t.iterator(); it.hasNext();) {
                final TclNode e = it.next();
                if (CollectionUtils.isNotEmpty(e.getChildren())) {
                    for (int i = 0; i < e.getChildren().size(); i++) {
                        final TclNode child = e.getChildren().get(i);
                        if (CollectionUtils.isNotEmpty(child.getChildren())) {
                            for (TclNode el2 : child.getChildren()) {
                                if (i < REL_ATTRIBUTE_TYPES_SELECTS.size()) {
                                    String currentSelect = REL_ATTRIBUTE_TYPES_SELECTS.get(i);
                                    if (ID_BOTYPE_SELECT.equals(currentSelect)) {
                                        mid = el2.getData();
                                    } else if (ATTRIBUTE_BOTYPE_SELECT.equals(currentSelect)) {
                                        matts.add(el2.getData());
                                    } else if (ATTRIBUTE_TYPE_BOTYPE_SELECT.equals(currentSelect)) {
                                        mattTypes.add(DataType.fromENOVIAName(el2.getData()));
                                    }
                                }
                            }
                        }
                    }
                    // Records without an id are skipped. A count mismatch between names and types
                    // ends the load with a plain exception instead of a cache rebuild.
                    if (StringUtils.isNotEmpty(mid)) {
                        if (matts.size() != mattTypes.size()) {
                            throw new Exception("Relationship attribute names do not match types list (id='" + mid + "')");
                        }
                        for (int i = 0; i < matts.size(); i++) {
                            if (!mbra.containsKey(mid)) {
                                mbra.put(mid, Maps.<String, DataType>newHashMap());
                            }
                            mbra.get(mid).put(matts.get(i), mattTypes.get(i));
                        }
                    }
                }
            }
            line = br.readLine();
        }
        br.close();
        return mbra;
    }

    /**
     * Builds positional placeholders numbered offset+1 through offset+size, each followed by a
     * space. With offset 1 and three selects, the result is "$2 $3 $4 ". The trailing space
     * separates the last placeholder from the relationship commands' "dump tcl", which is appended
     * with no space of its own.
     */
    private String getSelectVars(int offset, Collection<String> selects) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset + 1; i <= selects.size() + offset; i++) {
            sb.append("$").append(i).append(" ");
        }
        return sb.toString();
    }

    /**
     * Runs one MQL command and caches its raw output as buildDir/source/<cacheName>Cache.tcl. An
     * existing file is returned as is, with no age check, and stays in use until clearCache
     * removes it. Otherwise the command runs with the selects as its positional arguments, and the
     * output is written before being returned. Callers sending different commands need different
     * cache names, since equal names share one file.
     */
    private String excecuteMQLCommand(String cacheName, String command, Iterable<String> selects) throws Exception {
        File f = new File(ConnectorsEnvironment.getInstance().getBuildDir(), source);
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(f, cacheName + "Cache.tcl");
        if (f.exists()) {
            FileInputStream in = new FileInputStream(f);
            // IOUtils.toString without a charset decodes with the platform default, matching the
            // getBytes call used when writing below.
            String out = IOUtils.toString(in);
            in.close();
            return out;
        }
        String out = MQLCommands.getCommandRunner(enoviaConnection).run(command, selects);
        FileOutputStream cacheOut = new FileOutputStream(f);
        cacheOut.write(out.getBytes());
        cacheOut.close();
        return out;
    }

    /**
     * Fetches the combined business object dump. It lists all type names, runs a single command
     * selecting BO_SELECTS for every type, then regroups the output lines by the partition pattern
     * of the type names they contain. Each group is written to its own bos-<name>Cache.tcl file,
     * and all groups are returned joined by newlines.
     */
    private String getMQLBusinessObjectTypes() throws Exception {
        // Each line of the names dump is one record whose first node holds a type name. The names
        // query is cached as bos-namesCache.tcl and shared with
        // getMQLBusinessObjectTypeAttributeTypes, so whichever method runs second reads it from
        // disk.
        String names = excecuteMQLCommand("bos-names", "list type select $1 dump tcl;", Lists.newArrayList(NAME_BOTYPE_SELECT));
        LineIterator li = new LineIterator(new StringReader(names));
        final List<String> typeNames = Lists.newArrayList();
        while (li.hasNext()) {
            String n = li.next();
            SimpleTclTreeParser t = new SimpleTclTreeParser(n);
            // A line that fails to parse, or parses into no node at all, fails the whole fetch.
            // The error code carries the entire names dump.
            if (t.getError() != null) {
                throw new EnoviaException("Failed to parse all type names tcl", EnoviaErrorCodes.TclParsingError(names), t.getError());
            }
            if (!t.hasNext()) {
                throw new EnoviaException("Failed to parse all type names tcl", EnoviaErrorCodes.TclParsingError(names));
            }
            TclNode nameNode = t.next();
            // Empty names are skipped, so they never become partition input or search keys.
            if (StringUtils.isNotEmpty(nameNode.getData())) {
                if (logger.isVerboseEnabled()) {
                    logger.verbose("Adding type '{}' to query list", nameNode.getData());
                }
                typeNames.add(nameNode.getData());
            }
        }
        final List<String> selects = Lists.newArrayList(BO_SELECTS);
        // getSelectVars(0, BO_SELECTS) yields $1 through $9, filled from this copy of BO_SELECTS
        // in order, so child positions in the output match BO_SELECTS.
        final String allDetailedTypes = excecuteMQLCommand("bos-all-detailed-types", "list type select " + getSelectVars(0, BO_SELECTS) + " dump tcl", selects);

        Map<String, String> typePerMQL = Maps.newHashMap();

        // Maps each type name to a partition pattern it starts with. If several patterns match,
        // the one later in the partition list wins. A name matching none has no entry, so the
        // lookups below return null for it.
        for (String singleType : typeNames) {
            for (String pattern : ListPatternPartitions.partition(typeNames)) {
                if (StringUtils.startsWith(singleType, pattern)) {
                    typePerMQL.put(singleType, pattern);
                }
            }
        }

        Map<String, StringBuilder> resultByPattern = Maps.newHashMap();
        LineIterator allTypesDetailedLi = new LineIterator(new StringReader(allDetailedTypes));
        // A line is assigned to a type when that name appears in braces anywhere in the line. The
        // line is appended once for every name found this way, each time to that name's pattern
        // group.
        while (allTypesDetailedLi.hasNext()) {
            String line = allTypesDetailedLi.next();
            for (String singleType : typeNames) {
                if (StringUtils.contains(line, "{" + singleType + "}")) {
                    if (!resultByPattern.containsKey(typePerMQL.get(singleType))) {
                        resultByPattern.put(typePerMQL.get(singleType), new StringBuilder());
                    }
                    resultByPattern.get(typePerMQL.get(singleType)).append(line).append("\n");
                }
            }
        }
        StringBuilder r = new StringBuilder();
        // HashMap iteration has no fixed order, so the groups are written and joined in an
        // unspecified order. The holders parsed from the result follow that same order.
        for (String key : resultByPattern.keySet()) {
            String out = resultByPattern.get(key).toString();
            File f = new File(ConnectorsEnvironment.getInstance().getBuildDir(), source);
            if (!f.exists()) {
                f.mkdir();
            }
            // The group file is named through ListPatternPartitions.getCommandCacheName, the same
            // naming that getMQLRelationshipTypes uses for its command caches.
            f = new File(f, "bos-" + ListPatternPartitions.getCommandCacheName(key) + "Cache.tcl");
            FileOutputStream cacheOut = new FileOutputStream(f);
            cacheOut.write(out.getBytes());
            cacheOut.close();
            r.append(out).append("\n");
        }
        return r.toString();
    }

    /**
     * Fetches attribute types for all business object types with one command per partition
     * pattern. The pattern fills $1 and the selects fill $2 to $4. Each result is cached under
     * bosAttributeTypes- followed by the pattern with every asterisk removed.
     */
    private String getMQLBusinessObjectTypeAttributeTypes() throws Exception {
        String names = excecuteMQLCommand("bos-names", "list type select $1 dump tcl;", Lists.newArrayList(NAME_BOTYPE_SELECT));
        LineIterator li = new LineIterator(new StringReader(names));
        final List<String> typeNames = Lists.newArrayList();
        while (li.hasNext()) {
            String n = li.next();
            SimpleTclTreeParser t = new SimpleTclTreeParser(n);
            if (t.getError() != null) {
                throw new EnoviaException("Failed to parse all type names tcl", EnoviaErrorCodes.TclParsingError(names), t.getError());
            }
            if (!t.hasNext()) {
                throw new EnoviaException("Failed to parse all type names tcl", EnoviaErrorCodes.TclParsingError(names));
            }
            TclNode nameNode = t.next();
            if (StringUtils.isNotEmpty(nameNode.getData())) {
                if (logger.isVerboseEnabled()) {
                    logger.verbose("Adding type '{}' to query list", nameNode.getData());
                }
                typeNames.add(nameNode.getData());
            }
        }
        StringBuilder r = new StringBuilder();
        for (String type : ListPatternPartitions.partition(typeNames)) {
            // The pattern must be the first argument because it fills $1; the selects follow in
            // BO_ATTRIBUTE_TYPES_SELECTS order.
            final List<String> selects = Lists.newArrayList(type);
            selects.addAll(BO_ATTRIBUTE_TYPES_SELECTS);
            if (logger.isVerboseEnabled()) {
                logger.verbose("Getting types for letter pattern : '{}'", type);
            }
            r.append(excecuteMQLCommand("bosAttributeTypes-" + StringUtils.remove(type, "*"), "list type $1 select " + getSelectVars(1, BO_ATTRIBUTE_TYPES_SELECTS) + " dump tcl", selects)).append("\n");
        }
        return r.toString();
    }

    /**
     * Fetches relationship definitions. It lists the relationship names, then runs one command per
     * partition pattern with REL_SELECTS as $2 to $11, and joins the outputs with newlines.
     */
    private String getMQLRelationshipTypes() throws Exception {
        // The names query is cached as rels-namesCache.tcl and shared with
        // getMQLRelationshipTypeAttributeTypes.
        String names = excecuteMQLCommand("rels-names", "list relationship select $1 dump tcl;", Lists.newArrayList(NAME_BOTYPE_SELECT));

        LineIterator li = new LineIterator(new StringReader(names));
        final List<String> relTypeNames = Lists.newArrayList();
        while (li.hasNext()) {
            String n = li.next();
            SimpleTclTreeParser t = new SimpleTclTreeParser(n);
            if (t.getError() != null) {
                throw new EnoviaException("Failed to parse all relationship names tcl", EnoviaErrorCodes.TclParsingError(names), t.getError());
            }
            if (!t.hasNext()) {
                throw new EnoviaException("Failed to parse all relationship names tcl", EnoviaErrorCodes.TclParsingError(names));
            }
            TclNode nameNode = t.next();
            if (StringUtils.isNotEmpty(nameNode.getData())) {
                relTypeNames.add(nameNode.getData());
            }
        }
        StringBuilder r = new StringBuilder();
        for (String type : ListPatternPartitions.partition(relTypeNames)) {
            final List<String> selects = Lists.newArrayList(type);
            selects.addAll(REL_SELECTS);
            // The cache name comes from getCommandCacheName here, whereas the attribute type
            // fetches strip asterisks from the pattern instead.
            r.append(excecuteMQLCommand("rels-" + ListPatternPartitions.getCommandCacheName(type), "list relationship $1 select " + getSelectVars(1, REL_SELECTS) + "dump tcl", selects)).append("\n");
        }
        return r.toString();
    }

    /**
     * Fetches relationship attribute types per partition pattern, with REL_ATTRIBUTE_TYPES_SELECTS
     * as $2 to $4. Results are cached as relsAttributeTypes- followed by the pattern without
     * asterisks.
     */
    private String getMQLRelationshipTypeAttributeTypes() throws Exception {
        String names = excecuteMQLCommand("rels-names", "list relationship select $1 dump tcl;", Lists.newArrayList(NAME_BOTYPE_SELECT));

        LineIterator li = new LineIterator(new StringReader(names));
        final List<String> relTypeNames = Lists.newArrayList();
        while (li.hasNext()) {
            String n = li.next();
            SimpleTclTreeParser t = new SimpleTclTreeParser(n);
            if (t.getError() != null) {
                throw new EnoviaException("Failed to parse all relationship names tcl", EnoviaErrorCodes.TclParsingError(names), t.getError());
            }
            if (!t.hasNext()) {
                throw new EnoviaException("Failed to parse all relationship names tcl", EnoviaErrorCodes.TclParsingError(names));
            }
            TclNode nameNode = t.next();
            if (StringUtils.isNotEmpty(nameNode.getData())) {
                relTypeNames.add(nameNode.getData());
            }
        }
        StringBuilder res = new StringBuilder();
        for (String type : ListPatternPartitions.partition(relTypeNames)) {
            final List<String> selects = Lists.newArrayList(type);
            selects.addAll(REL_ATTRIBUTE_TYPES_SELECTS);
            res.append(excecuteMQLCommand("relsAttributeTypes-" + StringUtils.remove(type, "*"), "list relationship $1 select " + getSelectVars(1, REL_ATTRIBUTE_TYPES_SELECTS) + "dump tcl", selects)).append("\n");
        }
        return res.toString();
    }

    /**
     * Fetches interface definitions. It lists the interface names, then runs one command per
     * partition pattern with INTERFACE_SELECTS as $2 to $10. The names query is cached as
     * interface-types-namesCache.tcl and shared with getMQLInterfaceAttributeTypes.
     */
    private String getMQLInterfaceTypes() throws Exception {
        String names = excecuteMQLCommand("interface-types-names", "list interface select $1 dump tcl;", Lists.newArrayList(NAME_BOTYPE_SELECT));
        LineIterator li = new LineIterator(new StringReader(names));
        final List<String> interfaceTypeNames = Lists.newArrayList();
        while (li.hasNext()) {
            String n = li.next();
            SimpleTclTreeParser t = new SimpleTclTreeParser(n);
            if (t.getError() != null) {
                throw new EnoviaException("Failed to parse all interface names tcl", EnoviaErrorCodes.TclParsingError(names), t.getError());
            }
            if (!t.hasNext()) {
                throw new EnoviaException("Failed to parse all interface names tcl", EnoviaErrorCodes.TclParsingError(names));
            }
            TclNode nameNode = t.next();
            if (StringUtils.isNotEmpty(nameNode.getData())) {
                interfaceTypeNames.add(nameNode.getData());
            }
        }
        StringBuilder r = new StringBuilder();
        for (String type : ListPatternPartitions.partition(interfaceTypeNames)) {
            final List<String> selects = Lists.newArrayList(type);
            selects.addAll(INTERFACE_SELECTS);
            r.append(excecuteMQLCommand("interfaces-" + StringUtils.remove(type, "*"), "list interface $1 select " + getSelectVars(1, INTERFACE_SELECTS) + " dump tcl", selects)).append("\n");
        }
        return r.toString();
    }

    /**
     * Fetches interface attribute types per partition pattern, in the same way as the business
     * object and relationship variants. Results are cached as interfacesAttributeTypes- followed
     * by the pattern without asterisks.
     */
    private String getMQLInterfaceAttributeTypes() throws Exception {
        String names = excecuteMQLCommand("interface-types-names", "list interface select $1 dump tcl;", Lists.newArrayList(NAME_BOTYPE_SELECT));

        LineIterator li = new LineIterator(new StringReader(names));
        final List<String> relTypeNames = Lists.newArrayList();
        while (li.hasNext()) {
            String n = li.next();
            SimpleTclTreeParser t = new SimpleTclTreeParser(n);
            if (t.getError() != null) {
                throw new EnoviaException("Failed to parse all interface names tcl", EnoviaErrorCodes.TclParsingError(names), t.getError());
            }
            if (!t.hasNext()) {
                throw new EnoviaException("Failed to parse all interface names tcl", EnoviaErrorCodes.TclParsingError(names));
            }
            TclNode nameNode = t.next();
            if (StringUtils.isNotEmpty(nameNode.getData())) {
                relTypeNames.add(nameNode.getData());
            }
        }
        StringBuilder r = new StringBuilder();
        for (String type : ListPatternPartitions.partition(relTypeNames)) {
            final List<String> selects = Lists.newArrayList(type);
            selects.addAll(INTERFACE_ATTRIBUTE_TYPES_SELECTS);
            r.append(excecuteMQLCommand("interfacesAttributeTypes-" + StringUtils.remove(type, "*"), "list interface $1 select " + getSelectVars(1, INTERFACE_ATTRIBUTE_TYPES_SELECTS) + " dump tcl", selects)).append("\n");
        }
        return r.toString();
    }

    /**
     * Parses the combined interface dump into one InterfaceHolder per node that has children. Each
     * immediate attribute is typed through the map from getRawInterfaceAttributeTypes, and the
     * holder lists the business object and relationship types the interface can attach to.
     */
    private Collection<InterfaceHolder> getRawInterfaceTypes(String mqlinterfaces, String mqlinterfaceAtts) throws Exception {
        BufferedReader br = new BufferedReader(new StringReader(mqlinterfaces));
        List<InterfaceHolder> res = Lists.newArrayList();

        Map<String, Map<String, DataType>> interfacesAttTypes = getRawInterfaceAttributeTypes(mqlinterfaceAtts);

        String line = br.readLine();
        while (line != null) {
            while (!StringUtils.endsWith(line, "}")) {
                String nline = br.readLine();
                if (nline == null) {
                    throw new Exception(CORRUPTED_CACHE_MESSAGE);
                }
                line = line + nline;
            }

            SimpleTclTreeParser t = new SimpleTclTreeParser(line);

            if (t.getError() != null) {
                throw new Exception("Failed to parse tcl '" + line + "'", t.getError());
            }

            // Declared once per line, as in the other parsers, so all nodes on one line share
            // these values.
            String id = null, mname = null, mderivedid = null, mmodified = null;
            boolean misabstract = false;
            List<String> typeTos = Lists.newArrayList(), relTos = Lists.newArrayList();
            List<String> typeToIds = Lists.newArrayList(), relToIds = Lists.newArrayList();

            List<String> attrs = Lists.newArrayList();

            for (final Iterator<TclNode> it = t.iterator(); it.hasNext();) {
                final TclNode selectNode = it.next();
                if (CollectionUtils.isNotEmpty(selectNode.getChildren())) {
                    // Child i holds the values of INTERFACE_SELECTS.get(i); for example, child 4
                    // holds type ids and child 5 the matching type names.
                    for (int i = 0; i < selectNode.getChildren().size(); i++) {
                        final TclNode valueNode = selectNode.getChildren().get(i);
                        if (CollectionUtils.isNotEmpty(valueNode.getChildren())) {
                            for (TclNode el2 : valueNode.getChildren()) {
                                if (i < INTERFACE_SELECTS.size()) {
                                    String currentSelect = INTERFACE_SELECTS.get(i);
                                    if (ID_INTERFACE_SELECT.equals(currentSelect)) {
                                        id = el2.getData();
                                    } else if (NAME_INTERFACE_SELECT.equals(currentSelect)) {
                                        mname = el2.getData();
                                    } else if (DERIVED_INTERFACE_SELECT.equals(currentSelect)) {
                                        mderivedid = el2.getData();
                                    } else if (ABSTRACT_INTERFACE_SELECT.equals(currentSelect)) {
                                        misabstract = "true".equalsIgnoreCase(el2.getData());
                                    } else if (TYPE_ID_INTERFACE_SELECT.equals(currentSelect)) {
                                        typeToIds.add(el2.getData());
                                    } else if (TYPE_NAME_INTERFACE_SELECT.equals(currentSelect)) {
                                        typeTos.add(el2.getData());
                                    } else if (RELATIONSHIP_ID_INTERFACE_SELECT.equals(currentSelect)) {
                                        relToIds.add(el2.getData());
                                    } else if (RELATIONSHIP_NAME_INTERFACE_SELECT.equals(currentSelect)) {
                                        relTos.add(el2.getData());
                                    } else if (ATTRIBUTE_INTERFACE_SELECT.equals(currentSelect)) {
                                        // Empty attribute names are dropped here, whereas the
                                        // business object and relationship parsers keep them as
                                        // untyped attributes.
                                        if (StringUtils.isNotEmpty(el2.getData())) {
                                            attrs.add(el2.getData());
                                        }
                                    } else if (MODIFIED_INTERFACE_SELECT.equals(currentSelect)) {
                                        if (StringUtils.isNotEmpty(el2.getData())) {
                                            mmodified = el2.getData();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    final InterfaceHolder holder = new InterfaceHolder(id, mmodified, mname, mderivedid, misabstract);
                    for (String att : attrs) {
                        if (StringUtils.isNotEmpty(att) && interfacesAttTypes.containsKey(id) && interfacesAttTypes.get(id).containsKey(att)) {
                            holder.getImmediateAttributes().add(new AttributeHolder(att, interfacesAttTypes.get(id).get(att)));
                        } else {
                            holder.getImmediateAttributes().add(new AttributeHolder(att));
                        }
                    }

                    // Ids and names are paired by index into DataTypeRefHolders, so differing
                    // counts end the load with a plain exception. For example, ids [i1, i2] with
                    // names [A, B] give the refs (i1, A) and (i2, B).
                    if (typeToIds.size() != typeTos.size()) {
                        throw new Exception("Interface '" + mname + "' points to '" + typeToIds.size() + "' bo type ids and '" + typeTos.size() + "' bo type names, values must be equal");
                    }
                    for (int j = 0; j < typeTos.size(); j++) {
                        holder.getTypesAttachable().add(new DataTypeRefHolder(typeToIds.get(j), typeTos.get(j), ObjectType.BUSINESS_OBJECT));
                    }

                    // Relationship refs are appended after the business object refs in the same
                    // list, marked with the RELATIONSHIP object type.
                    if (relToIds.size() != relTos.size()) {
                        throw new Exception("Interface '" + mname + "' points to '" + relToIds.size() + "' rel type ids and '" + relTos.size() + "' rel type names, values must be equal");
                    }
                    for (int j = 0; j < relTos.size(); j++) {
                        holder.getTypesAttachable().add(new DataTypeRefHolder(relToIds.get(j), relTos.get(j), ObjectType.RELATIONSHIP));
                    }

                    res.add(holder);
                }
            }

            line = br.readLine();
        }
        br.close();
        return res;
    }

    /**
     * Builds a map from interface id to attribute name to data type, using the positions of
     * INTERFACE_ATTRIBUTE_TYPES_SELECTS and the same line joining and corruption rule as the other
     * parsers.
     */
    private Map<String, Map<String, DataType>> getRawInterfaceAttributeTypes(String mqlinterfacesAtts) throws Exception {
        Map<String, Map<String, DataType>> m = Maps.newHashMap();
        BufferedReader br = new BufferedReader(new StringReader(mqlinterfacesAtts));
        String line = br.readLine();

        while (line != null) {
            while (!StringUtils.endsWith(line, "}")) {
                String nline = br.readLine();
                if (nline == null) {
                    throw new Exception(CORRUPTED_CACHE_MESSAGE);
                }
                line = line + nline;
            }
            SimpleTclTreeParser t = new SimpleTclTreeParser(line);
            if (t.getError() != null) {
                throw new Exception("Failed to parse tcl '" + line + "'", t.getError());
            }
            String id = null;
            List<String> relAtts = Lists.newArrayList();
            List<DataType> relAttTypes = Lists.newArrayList();
            for (final Iterator<TclNode> it = t.iterator(); it.hasNext();) {
                final TclNode e = it.next();
                if (CollectionUtils.isNotEmpty(e.getChildren())) {
                    for (int i = 0; i < e.getChildren().size(); i++) {
                        final TclNode child = e.getChildren().get(i);
                        if (CollectionUtils.isNotEmpty(child.getChildren())) {
                            for (TclNode el2 : child.getChildren()) {
                                if (i < INTERFACE_ATTRIBUTE_TYPES_SELECTS.size()) {
                                    String currentSelect = INTERFACE_ATTRIBUTE_TYPES_SELECTS.get(i);
                                    if (ID_BOTYPE_SELECT.equals(currentSelect)) {
                                        id = el2.getData();
                                    } else if (ATTRIBUTE_BOTYPE_SELECT.equals(currentSelect)) {
                                        relAtts.add(el2.getData());
                                    } else if (ATTRIBUTE_TYPE_BOTYPE_SELECT.equals(currentSelect)) {
                                        relAttTypes.add(DataType.fromENOVIAName(el2.getData()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Unlike in the other attribute type parsers, this block runs once per line, after all
            // of the line's nodes are read, so the names and types on a line are stored under the
            // last id seen. Lines without an id add nothing, and a count mismatch ends the load
            // with a plain exception.
            if (StringUtils.isNotEmpty(id)) {
                if (relAtts.size() != relAttTypes.size()) {
                    throw new Exception("Interface attribute names do not match types list (id='" + id + "')");
                }
                for (int i = 0; i < relAtts.size(); i++) {
                    if (!m.containsKey(id)) {
                        m.put(id, Maps.<String, DataType>newHashMap());
                    }
                    m.get(id).put(relAtts.get(i), relAttTypes.get(i));
                }
            }
            line = br.readLine();
        }
        br.close();
        return m;
    }
}
