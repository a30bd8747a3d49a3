/*
 * Immutable holder of one file's details (object id, size, name, format, modification time and
 * ticket data) that serves both as a FileContainer and as a Payload. It is built either from
 * another FileContainer, by reading that container's getters once, or from the eight values
 * directly, and its getters only hand back what was stored. equals and hashCode compare by value,
 * and getShortDescription gives a compact text form that always names the object id.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * a file container POJO
 * 
 *
 */
public class FileContainerResponse implements Payload, FileContainer {
	private final String objectId;
	private final long size;
	private final String name;
	private final String format;
    private final ENOVIADateTime modified;
    private final DateTimeWrapper ticketCreationDateTime;
    private final String ticketActionURL;
    private final String ticketExportString;
	
	/**
	 * the POJO constructor
	 * 
	 * @param file
	 * 		The source file container
	 */
	public FileContainerResponse(FileContainer file) {
		// Reads each value once through the source's getters and passes them to the full
		// constructor; a null source fails with NullPointerException on the first getter call.
		this(file.getObjectId(), file.getSize(), file.getName(), file.getFormat(), file.getModified(), file.getTicketCreationDateTime(), file.getTicketActionURL(), file.getTicketExportString());
	}
	
	/**
	 * the POJO constructor
	 * 
	 * @param objectId
	 * 		the file object id
	 * @param size
	 * 		the file size
	 * @param name
	 * 		the file name
	 * @param format
	 * 		the file format
	 * @param modified
	 *      the file date of last modification
	 * @param ticketCreationDateTime
	 * 		the date time of ticket creation
	 * @param ticketActionURL
	 * 		the ticket action url
	 * @param ticketExportString
	 * 		the ticket export string
	 */
	public FileContainerResponse(String objectId, long size, String name, String format, ENOVIADateTime modified, DateTimeWrapper ticketCreationDateTime, String ticketActionURL, String ticketExportString) {
		// Values are stored as given with no null checks; equals, hashCode and getShortDescription
		// all tolerate null fields.
		this.objectId = objectId;
		this.size = size;
		this.name = name;
		this.format = format;
		this.modified = modified;
		this.ticketCreationDateTime     = ticketCreationDateTime;
		this.ticketActionURL            = ticketActionURL;
		this.ticketExportString         = ticketExportString;
	} 

	/**
	 * @see com.dalvaza.enovia.api.container.FileContainer#getObjectId()
	 */
	@Override
	public String getObjectId() {
		return this.objectId;
	}
	
	/**
	 * @see com.dalvaza.enovia.api.container.FileContainer#getSize()
	 */
	@Override
	public long getSize() {
		return this.size;
	}
	
	/**
	 * @see com.dalvaza.enovia.api.container.FileContainer#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}
	
	/**
	 * @see com.dalvaza.enovia.api.container.FileContainer#getFormat()
	 */
	@Override
	public String getFormat() {
		return this.format;
	}

	/**
	 * @see com.dalvaza.enovia.api.container.FileContainer#getModified()
	 */
	@Override
	public ENOVIADateTime getModified() {
		return this.modified;
	}

	/**
	 * @see com.dalvaza.enovia.api.container.FileContainer#getTicketCreationDateTime()
	 */
	@Override
	public DateTimeWrapper getTicketCreationDateTime() {
		return this.ticketCreationDateTime;
	}
	
	/**
	 * @see com.dalvaza.enovia.api.container.FileContainer#getTicketActionURL()
	 */
	@Override
	public String getTicketActionURL() {
		return this.ticketActionURL;
	}
	
	/**
	 * @see com.dalvaza.enovia.api.container.FileContainer#getTicketExportString()
	 */
	@Override
	public String getTicketExportString() {
		return this.ticketExportString;
	}
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode(){
		// XORs three parts: Long.hashCode of size (for size 5 that is 5), the hash of modified or
		// 0 when it is null, and Guava's combined hash of the five string fields;
		// ticketCreationDateTime takes no part in the hash.
		return Long.hashCode(this.size) ^ ((modified!=null) ? this.modified.hashCode() : 0) ^ com.google.common.base.Objects.hashCode(this.name, this.format, this.objectId, this.ticketActionURL, this.ticketExportString);
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		// The same instance is equal at once; null or any object that is not a
		// FileContainerResponse is unequal.
		if (other == this) {
			return true;
		}
		if (!(other instanceof FileContainerResponse)) {
			return false;
		}
		
		final FileContainerResponse that = FileContainerResponse.class.cast(other);
		
		// All eight fields must match. modified counts as equal when both references are the same,
		// including both null, or when both are set and their getOriginalDateTime values are
		// equal; one null and one set is unequal.
		return Objects.equal(ticketCreationDateTime, that.ticketCreationDateTime) &&
			(this.size == that.size) &&
			(this.modified == that.modified || 
			    (this.modified!=null && that.modified!=null && com.google.common.base.Objects.equal(this.modified.getOriginalDateTime(), that.modified.getOriginalDateTime()))) &&
			Objects.equal(this.name, that.name) &&
			Objects.equal(this.format, that.format) &&
			Objects.equal(this.objectId, that.objectId) &&
			Objects.equal(this.ticketActionURL, that.ticketActionURL) &&
			Objects.equal(this.ticketExportString, that.ticketExportString);
	}

	/**
	 * @see com.dalvaza.enovia.api.rest.common.json.Payload#getShortDescription()
	 */
	@Override
	public String getShortDescription() {
		// Only objectId is always written, and a null id prints as null; name and format appear
		// only when non-empty. Example: objectId "1.2", name "a.txt" and format null give
		// FileContainerResponse: {objectId: 1.2,name a.txt}.
		final StringBuilder builder = new StringBuilder();
		builder.append("FileContainerResponse: {objectId: ").append(this.objectId);
		if (!Strings.isNullOrEmpty(this.name)) {
			builder.append(",name ").append(this.name);
		}
		if (!Strings.isNullOrEmpty(this.format)) {
			builder.append(",format ").append(this.format);
		}
		return builder.append('}').toString();
	}
}
