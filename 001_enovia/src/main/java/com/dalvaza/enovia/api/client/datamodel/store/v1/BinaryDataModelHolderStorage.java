/*
 * Persists a whole DataModelHolder to one binary file per tenant and reads it back. save writes a
 * header of version and tenant, then each section as an int count followed by its entries, using
 * DataOutputStream primitives and a private read/write pair for each holder kind. load consumes
 * the same sequence in the same order and rebuilds the holders. hasData inspects only the header
 * to decide whether the file matches a requested version and this tenant. The format carries no
 * field names or section markers, so each reader must consume exactly what its writer emits, field
 * by field.
 */
package com.dalvaza.enovia.api.client.datamodel.store.v1;

import com.dalvaza.enovia.api.client.datamodel.AttributeHolder;
import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.datamodel.DimensionHolder;
import com.dalvaza.enovia.api.client.datamodel.DimensionHolder.DimensionUnitHolder;
import com.dalvaza.enovia.api.client.datamodel.InterfaceHolder;
import com.dalvaza.enovia.api.client.datamodel.PageHolder;
import com.dalvaza.enovia.api.client.datamodel.PathTypeHolder;
import com.dalvaza.enovia.api.client.datamodel.PropertyHolder;
import com.dalvaza.enovia.api.client.datamodel.RelationshipHolder;
import com.dalvaza.enovia.api.client.datamodel.TypeHolder;
import com.dalvaza.enovia.api.client.datamodel.store.LocalStorage;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.papi.enovia.commons.ctx.ComparableVersion;
import com.dalvaza.papi.enovia.commons.ctx.IncompatibleData;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import static com.google.common.base.Predicates.notNull;
import static com.google.common.collect.Collections2.filter;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static com.google.common.collect.Sets.newHashSetWithExpectedSize;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.emptySet;

public class BinaryDataModelHolderStorage
        implements LocalStorage<DataModelHolder> {

    private final File dataFile;
    /**
     * Kept with its original case and written into the file header, where hasData and load compare
     * it exactly against the stored value.
     */
    private final String tenant;

    /**
     * The file name uses the lower-cased tenant, so "Tenant1" gives dm_tenant1.dat, while null or
     * "" gives dm_default.dat. Tenants that differ only in case share one file, but the header
     * comparison is case-sensitive, so each rejects the other's data. Null and "" likewise share
     * the default file yet do not match, because they are stored as -1 and 0.
     */
    public BinaryDataModelHolderStorage(final File dataFolder,
                                        final String tenant) {
        if (Strings.isNullOrEmpty(tenant)) {
            this.dataFile = new File(dataFolder,
                                     "dm_default.dat");
        } else {
            this.dataFile = new File(dataFolder,
                                     "dm_" + tenant.toLowerCase() + ".dat");
        }

        this.tenant = tenant;
    }

    /**
     * Creates any missing parent folders of the data file; the FileOutputStream opened in save
     * fails if its folder does not exist.
     */
    @Override public void initStorage()
    throws IOException {
        FileUtils.forceMkdirParent(dataFile);
    }

    /**
     * Reads a string in the layout writeString produces: an int prefix where a negative value
     * stands for null, zero for "", and a positive value for that many UTF-8 bytes that follow.
     */
    private static String readString(final DataInputStream is)
    throws IOException {
        int len = is.readInt();

        if (len < 0) {
            return null;
        } else if (len == 0) {
            return "";
        }

        byte[] bytes = new byte[len];
        // readFully throws EOFException if the file ends before len bytes are read, so a truncated
        // entry fails instead of yielding a short string.
        is.readFully(bytes);

        return new String(bytes,
                          UTF_8);
    }

    private static void writeString(final DataOutputStream os,
                                    final String stringToWrite)
    throws IOException {
        if (stringToWrite == null) {
            os.writeInt(-1);
        } else if (stringToWrite.isEmpty()) {
            os.writeInt(0);
        } else {
            // The prefix counts encoded bytes, not characters: "é" is one char but two UTF-8
            // bytes, so it is written as 2 followed by those two bytes.
            byte[] bytes = stringToWrite.getBytes(UTF_8);
            os.writeInt(bytes.length);
            os.write(bytes);
        }
    }

    /**
     * Mirror of writeStringSet: -1 reads back as null and 0 as the immutable Collections.emptySet,
     * so a caller must not add to a set that came back empty. Each element goes through
     * readString, so a null element written as -1 is restored as null.
     */
    private static Set<String> readStringSet(final DataInputStream is)
    throws IOException {
        int len = is.readInt();
        if (len < 0) {
            return null;
        } else if (len == 0) {
            return emptySet();
        }

        Set<String> set = newHashSetWithExpectedSize(len);

        for (int i = 0; i < len; i++) {
            set.add(readString(is));
        }

        return set;
    }

    /**
     * Writes -1 for a null set, otherwise the size and then each element, so an empty set writes
     * just 0.
     */
    private static void writeStringSet(final DataOutputStream os,
                                       final Set<String> setToWrite)
    throws IOException {
        if (setToWrite == null) {
            os.writeInt(-1);
        } else {
            os.writeInt(setToWrite.size());

            for (String s : setToWrite) {
                writeString(os,
                            s);
            }
        }
    }

    /**
     * Argument order must match writeAttributeHolder: id, name, data type, modified, owner id,
     * dimension id. The data type is stored by its enum constant name and restored with
     * DataType.valueOf.
     */
    private static AttributeHolder readAttributeHolder(final DataInputStream is)
    throws IOException {
        return new AttributeHolder(readString(is),
                                   readString(is),
                                   DataType.valueOf(readString(is)),
                                   readString(is),
                                   readString(is),
                                   readString(is));
    }

    private static void writeAttributeHolder(final DataOutputStream os,
                                             final AttributeHolder holderToWrite)
    throws IOException {
        writeString(os,
                    holderToWrite.getId());
        writeString(os,
                    holderToWrite.getName());
        writeString(os,
                    holderToWrite.getDataType().name());
        writeString(os,
                    holderToWrite.getModified());
        writeString(os,
                    holderToWrite.getOwnerId());
        writeString(os,
                    holderToWrite.getDimensionId());
    }

    /**
     * Reads the id, name and database unit, then the unit count and each unit as name, multiplier,
     * offset and label, mirroring writeDimensionHolder. A count of 0 gives an immutable empty set
     * rather than a list.
     */
    private static DimensionHolder readDimensionHolder(final DataInputStream is)
    throws IOException {
        String id = readString(is);
        String name = readString(is);
        String dbUnit = readString(is);

        Collection<DimensionUnitHolder> dimUnitList;
        int dimUnitListSize = is.readInt();

        if (dimUnitListSize == 0) {
            dimUnitList = emptySet();
        } else {
            dimUnitList = newArrayListWithCapacity(dimUnitListSize);

            for (int i = 0; i < dimUnitListSize; i++) {
                // Java evaluates arguments left to right, so the two readDouble calls take the
                // multiplier and then the offset, in the order they were written.
                dimUnitList.add(new DimensionHolder.DimensionUnitHolder(readString(is),
                                                                        is.readDouble(),
                                                                        is.readDouble(),
                                                                        readString(is)));
            }
        }

        return new DimensionHolder(id,
                                   name,
                                   dbUnit,
                                   dimUnitList);
    }

    private static void writeDimensionHolder(final DataOutputStream os,
                                             final DimensionHolder holderToWrite)
    throws IOException {
        writeString(os,
                    holderToWrite.getId());
        writeString(os,
                    holderToWrite.getName());
        writeString(os,
                    holderToWrite.getDbUnit());

        // The unit count is written even when it is zero, because readDimensionHolder always reads
        // one.
        os.writeInt(holderToWrite.getUnits().size());

        for (DimensionUnitHolder unitToWrite : holderToWrite.getUnits()) {
            writeString(os,
                        unitToWrite.getName());
            os.writeDouble(unitToWrite.getMultiplier());
            os.writeDouble(unitToWrite.getOffset());
            writeString(os,
                        unitToWrite.getLabel());
        }
    }

    /**
     * Field order is name, modified, id, abstract flag, immediate attributes, derived id,
     * policies, from ids, to ids. This matches both writeTypeHolder and the parameter order of the
     * TypeHolder constructor.
     */
    private static TypeHolder readTypeHolder(final DataInputStream is)
    throws IOException {
        return new TypeHolder(readString(is),
                              readString(is),
                              readString(is),
                              is.readBoolean(),
                              readStringSet(is),
                              readString(is),
                              readStringSet(is),
                              readStringSet(is),
                              readStringSet(is));
    }

    private static void writeTypeHolder(final DataOutputStream os,
                                         final TypeHolder holderToWrite)
    throws IOException {
        writeString(os,
                    holderToWrite.getName());
        writeString(os,
                    holderToWrite.getModified());
        writeString(os,
                    holderToWrite.getId());
        os.writeBoolean(holderToWrite.isAbstract());

        writeStringSet(os,
                       holderToWrite.getImmediateAttributes());
        writeString(os,
                    holderToWrite.getDerivedId());
        writeStringSet(os,
                       holderToWrite.getPolicies());
        writeStringSet(os,
                       holderToWrite.getFromRelIds());
        writeStringSet(os,
                       holderToWrite.getToRelIds());
    }

    /**
     * Same leading fields as a type (name, modified, id, abstract flag, immediate attributes,
     * derived id), followed by the from and to type id sets as writeRelationshipHolder emits them.
     */
    private static RelationshipHolder readRelationshipHolder(final DataInputStream is)
    throws IOException {
        return new RelationshipHolder(readString(is),
                                      readString(is),
                                      readString(is),
                                      is.readBoolean(),
                                      readStringSet(is),
                                      readString(is),
                                      readStringSet(is),
                                      readStringSet(is));
    }

    private static void writeRelationshipHolder(final DataOutputStream os,
                                                final RelationshipHolder holderToWrite)
    throws IOException {
        writeString(os,
                    holderToWrite.getName());
        writeString(os,
                    holderToWrite.getModified());
        writeString(os,
                    holderToWrite.getId());
        os.writeBoolean(holderToWrite.isAbstract());

        writeStringSet(os,
                       holderToWrite.getImmediateAttributes());
        writeString(os,
                    holderToWrite.getDerivedId());
        writeStringSet(os,
                       holderToWrite.getFromTypeIds());
        writeStringSet(os,
                       holderToWrite.getToTypeIds());
    }

    /**
     * Unlike types and relationships, an interface stores its parents as a set of derived ids.
     * That set is followed by the sets of type, relationship and path type names.
     */
    private static InterfaceHolder readInterfaceHolder(final DataInputStream is)
    throws IOException {
        return new InterfaceHolder(readString(is),
                                   readString(is),
                                   readString(is),
                                   is.readBoolean(),
                                   readStringSet(is),
                                   readStringSet(is),
                                   readStringSet(is),
                                   readStringSet(is),
                                   readStringSet(is));
    }

    private static void writeInterfaceHolder(final DataOutputStream os,
                                             final InterfaceHolder holderToWrite)
    throws IOException {
        writeString(os,
                    holderToWrite.getName());
        writeString(os,
                    holderToWrite.getModified());
        writeString(os,
                    holderToWrite.getId());
        os.writeBoolean(holderToWrite.isAbstract());

        writeStringSet(os,
                       holderToWrite.getImmediateAttributes());
        writeStringSet(os,
                       holderToWrite.getDerivedIds());
        writeStringSet(os,
                       holderToWrite.getTypeNames());
        writeStringSet(os,
                       holderToWrite.getRelationshipNames());
        writeStringSet(os,
                       holderToWrite.getPathtypeNames());
    }

    /**
     * A count of -1 gives null and 0 gives the immutable empty set; otherwise each entry is a name
     * string followed by a value string.
     */
    private static Collection<PropertyHolder> readPropertyHolders(final DataInputStream is)
    throws IOException {
        int len = is.readInt();
        if (len < 0) {
            return null;
        } else if (len == 0) {
            return emptySet();
        }

        Collection<PropertyHolder> holders = newArrayListWithCapacity(len);

        for (int i = 0; i < len; i++) {
            String propName = readString(is);
            String propValue = readString(is);
            holders.add(new PropertyHolder(propName,
                                           propValue));
        }

        return holders;
    }

    private static void writePropertyHolders(final DataOutputStream os,
                                              final Collection<PropertyHolder> holdersToWrite)
    throws IOException {
        if (holdersToWrite == null) {
            os.writeInt(-1);
        } else if (holdersToWrite.isEmpty()) {
            os.writeInt(0);
        } else {
            // Null entries are dropped before counting, and the filtered count is what gets
            // written, so the count matches the pairs that follow. For example, [p, null, q]
            // writes 2 and then the pairs for p and q, and a list holding only nulls writes 0 and
            // reads back empty.
            Collection<PropertyHolder> filteredHolders = filter(holdersToWrite,
                                                                notNull());
            os.writeInt(filteredHolders.size());

            for (PropertyHolder holder : filteredHolders) {
                writeString(os,
                            holder.getName());
                writeString(os,
                            holder.getValue());
            }
        }
    }

    /**
     * Name, modified and the property list, as writePageHolder writes them; a page stores no id or
     * abstract flag in this format.
     */
    private static PageHolder readPageHolder(final DataInputStream is)
    throws IOException {
        return new PageHolder(readString(is),
                              readString(is),
                              readPropertyHolders(is));
    }

    private static void writePageHolder(final DataOutputStream os,
                                        final PageHolder holderToWrite)
    throws IOException {
        writeString(os,
                    holderToWrite.getName());
        writeString(os,
                    holderToWrite.getModified());
        writePropertyHolders(os,
                             holderToWrite.getProperties());
    }

    /**
     * Leading fields as for a type, then the derived id and the owner id as two single strings.
     */
    private static PathTypeHolder readPathTypeHolder(final DataInputStream is)
    throws IOException {
        return new PathTypeHolder(readString(is),
                                  readString(is),
                                  readString(is),
                                  is.readBoolean(),
                                  readStringSet(is),
                                  readString(is),
                                  readString(is));
    }

    private static void writePathTypeHolder(final DataOutputStream os,
                                            final PathTypeHolder holderToWrite)
    throws IOException {
        writeString(os,
                    holderToWrite.getName());
        writeString(os,
                    holderToWrite.getModified());
        writeString(os,
                    holderToWrite.getId());
        os.writeBoolean(holderToWrite.isAbstract());

        writeStringSet(os,
                       holderToWrite.getImmediateAttributes());
        writeString(os,
                    holderToWrite.getDerivedId());
        writeString(os,
                    holderToWrite.getOwnerId());
    }

    /**
     * Only the header is read: the stored version must equal the requested one, and the stored
     * tenant must equal this storage's tenant. A missing or empty file, a mismatch, or any
     * IOException while reading gives false.
     */
    @Override public boolean hasData(final ComparableVersion version) {
        if (dataFile.isFile() && dataFile.length() > 0) {
            try (DataInputStream is = new DataInputStream(new FileInputStream(dataFile))) {
                String currentVersion = readString(is);
                ComparableVersion.fromString(currentVersion);

                // The comparison is against the version passed in, not
                // DataModelHolder.currentVersion(), so the caller decides which version counts as
                // present.
                if (!version.equals(ComparableVersion.fromString(currentVersion))) {
                    return false;
                }

                String currentTenant = readString(is);
                return com.google.common.base.Objects.equal(tenant,
                                                            currentTenant);
            } catch (IOException e) {
                return false;
            }
        }

        return false;
    }

    @Override public DataModelHolder load()
    throws IOException, IncompatibleData {
        // Any IOException, including an EOFException from a truncated file, propagates to the
        // caller; try-with-resources closes the stream in every case.
        try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(dataFile)))) {
            String readVersion = readString(is);
            // The header is read as version then tenant, the order save writes it. The tenant is
            // checked first, and a mismatch throws IllegalArgumentException rather than
            // IncompatibleData.
            String currentTenant = readString(is);
            if (!Objects.equal(tenant,
                               currentTenant)) {
                throw new IllegalArgumentException("Expected a tenant name such as '" + tenant + "' " +
                                                   "but the received one is '" + currentTenant + "'.");
            }

            // A stored version other than DataModelHolder.currentVersion() is reported as
            // IncompatibleData carrying both versions, before any section is read.
            if (!DataModelHolder.currentVersion().equals(ComparableVersion.fromString(readVersion))) {
                throw new IncompatibleData(DataModelHolder.currentVersion(),
                                           ComparableVersion.fromString(readVersion));
            }

            // Sections follow in the fixed order save writes them: dimensions, attributes, types,
            // relationships, interfaces, path types, the date-time format string, then pages.
            // Reading one out of order would misread every later field, since nothing marks where
            // a section begins.
            int dimCount = is.readInt();
            Collection<DimensionHolder> dimensionHolders = newArrayListWithCapacity(dimCount);

            for (int i = 0; i < dimCount; i++) {
                dimensionHolders.add(readDimensionHolder(is));
            }

            int attrCount = is.readInt();
            Collection<AttributeHolder> attrHolders = newArrayListWithCapacity(attrCount);

            for (int i = 0; i < attrCount; i++) {
                attrHolders.add(readAttributeHolder(is));
            }

            int typeCount = is.readInt();
            Collection<TypeHolder> typeHolders = newArrayListWithCapacity(typeCount);

            for (int i = 0; i < typeCount; i++) {
                typeHolders.add(readTypeHolder(is));
            }

            int relCount = is.readInt();
            Collection<RelationshipHolder> relationshipHolders = newArrayListWithCapacity(relCount);

            for (int i = 0; i < relCount; i++) {
                relationshipHolders.add(readRelationshipHolder(is));
            }

            int intfCount = is.readInt();
            Collection<InterfaceHolder> interfaceHolders = newArrayListWithCapacity(intfCount);

            for (int i = 0; i < intfCount; i++) {
                interfaceHolders.add(readInterfaceHolder(is));
            }

            int patCount = is.readInt();
            Collection<PathTypeHolder> pathtypeHolders = newArrayListWithCapacity(patCount);

            for (int i = 0; i < patCount; i++) {
                pathtypeHolders.add(readPathTypeHolder(is));
            }

            // The date-time format sits between the path types and the pages as a lone string,
            // with no count before it.
            String enoviaDateTimeFormat = readString(is);

            int pageCount = is.readInt();
            Collection<PageHolder> pageHolders = newArrayListWithCapacity(pageCount);

            for (int i = 0; i < pageCount; i++) {
                pageHolders.add(readPageHolder(is));
            }

            // The constructor takes attributes before dimensions, the reverse of their order in
            // the file.
            return new DataModelHolder(attrHolders,
                                       dimensionHolders,
                                       typeHolders,
                                       relationshipHolders,
                                       interfaceHolders,
                                       pathtypeHolders,
                                       enoviaDateTimeFormat,
                                       pageHolders);
        }
    }

    @Override public void save(final DataModelHolder dataModelHolderToSave)
    throws IOException, IncompatibleData {
        // The version is checked before the file is opened, so a holder of another version throws
        // IncompatibleData and leaves any existing file as it was.
        if (!DataModelHolder.currentVersion().equals(dataModelHolderToSave.getVersion())) {
            throw new IncompatibleData(DataModelHolder.currentVersion(),
                                       dataModelHolderToSave.getVersion());
        }

        // FileOutputStream truncates an existing file on open; try-with-resources flushes and
        // closes the buffered stream when the block ends.
        try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)))) {
            // Header: the holder's version as text, then this storage's tenant, which is stored as
            // -1 when null.
            writeString(os,
                        dataModelHolderToSave.getVersion().toString());
            writeString(os,
                        tenant);

            // Each section writes its size before its entries, and the sections must stay in the
            // order load reads them.
            os.writeInt(dataModelHolderToSave.getDimensions().size());

            for (DimensionHolder dimHolderToWrite : dataModelHolderToSave.getDimensions()) {
                writeDimensionHolder(os,
                                     dimHolderToWrite);
            }

            os.writeInt(dataModelHolderToSave.getAttributes().size());

            for (AttributeHolder attrToWrite : dataModelHolderToSave.getAttributes()) {
                writeAttributeHolder(os,
                                     attrToWrite);
            }

            os.writeInt(dataModelHolderToSave.getTypes().size());

            for (TypeHolder typeToWrite : dataModelHolderToSave.getTypes()) {
                writeTypeHolder(os,
                                typeToWrite);
            }

            os.writeInt(dataModelHolderToSave.getRelationships().size());

            for (RelationshipHolder relToWrite : dataModelHolderToSave.getRelationships()) {
                writeRelationshipHolder(os,
                                        relToWrite);
            }

            os.writeInt(dataModelHolderToSave.getInterfaces().size());

            for (InterfaceHolder intfToWrite : dataModelHolderToSave.getInterfaces()) {
                writeInterfaceHolder(os,
                                     intfToWrite);
            }

            os.writeInt(dataModelHolderToSave.getPathTypes().size());

            for (PathTypeHolder patToWrite : dataModelHolderToSave.getPathTypes()) {
                writePathTypeHolder(os,
                                    patToWrite);
            }

            // Written with writeString, so a null format is stored as -1 and comes back from load
            // as null.
            writeString(os,
                        dataModelHolderToSave.getEnoviaDateTimeFormat());

            os.writeInt(dataModelHolderToSave.getPages().size());

            for (PageHolder pageToWrite : dataModelHolderToSave.getPages()) {
                writePageHolder(os,
                                pageToWrite);
            }
        }
    }

    /**
     * @return The version of this storage.
     */
    @SuppressWarnings("WeakerAccess")
    public ComparableVersion getVersion() {
        // The storage's own version constant, separate from DataModelHolder.currentVersion(),
        // which is what the file header records and what load and save check.
        return ComparableVersion.VERSION_4;
    }
}
