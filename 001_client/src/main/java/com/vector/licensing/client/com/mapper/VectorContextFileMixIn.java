/*
 * Defines the XML layout of VectorContextFile for XmlObjectMapper, whose root wrapping puts
 * everything inside a VectorContextFile element. Each field becomes a child element named by its
 * @JsonProperty value. The action, activation type, license scope and container type fields use
 * paired custom serializers and deserializers, so the two sides must stay in step when either
 * changes. Collections, Ticket and DeleteFile are left out when empty or null, while every other
 * field is always written.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.vector.licensing.client.com.deserializer.ActivationTypeDeserializer;
import com.vector.licensing.client.com.deserializer.ContainerTypeDeserializer;
import com.vector.licensing.client.com.deserializer.LicenseActionDeserializer;
import com.vector.licensing.client.com.deserializer.LicenseScopeTypeDeserializer;
import com.vector.licensing.client.com.serializer.ActivationTypeSerializer;
import com.vector.licensing.client.com.serializer.ContainerTypeSerializer;
import com.vector.licensing.client.com.serializer.LicenseActionSerializer;
import com.vector.licensing.client.com.serializer.LicenseScopeTypeSerializer;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.EActivationType;
import com.vector.licensing.client.model.ELicenseAction;
import com.vector.licensing.client.model.LicenseScopeType;

import java.util.Collection;

/**
 * Field visibility ANY makes every VectorContextFile field a property even without an annotation
 * here. Getters, setters and is-getters are all ignored, so accessor methods add no elements.
 * Unknown elements are skipped when reading.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY, isGetterVisibility = Visibility.NONE)
@JsonRootName("VectorContextFile")
@JsonIgnoreProperties(ignoreUnknown = true)
class VectorContextFileMixIn {
	@JsonProperty("Action")
	@JsonSerialize(using = LicenseActionSerializer.class)
	@JsonDeserialize(using = LicenseActionDeserializer.class)
	private ELicenseAction action;
	/**
	 * With wrapping off, each id is written as its own LicenseIds element directly under the root;
	 * for example, ids 3 and 7 give two LicenseIds elements and no enclosing list element.
	 * NON_EMPTY drops the element entirely for a null or empty collection.
	 */
	@JsonProperty("LicenseIds")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JacksonXmlElementWrapper(useWrapping = false)
	private Collection<Long> licenseIds;					// NON-NLS
	@JsonProperty("vLicenseIds")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JacksonXmlElementWrapper(useWrapping = false)
	private Collection<Long> vLicenseIds;					// NON-NLS
	@JsonProperty("Buffer")
	private String buffer;					// NON-NLS
	@JsonProperty("UserName")
	private String userName;				// NON-NLS
	@JsonProperty("DeviceName")
	private String deviceName;				// NON-NLS
	@JsonProperty("FirmCode")
	private long firmcode;					// NON-NLS
	@JsonProperty("Comment")
	private String comment;					// NON-NLS
	@JsonProperty("CheckSum")
	private String checkSum;				// NON-NLS
	@JsonProperty("Container")
	private String containerSerial;					// NON-NLS
	/**
	 * Ticket is left out only when null; an empty string still produces an empty element.
	 */
	@JsonProperty("Ticket")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String ticket;
	@JsonProperty("ActivationType")
	@JsonSerialize(using = ActivationTypeSerializer.class)
	@JsonDeserialize(using = ActivationTypeDeserializer.class)
	private EActivationType activationType;
	@JsonProperty("ActivationArguments")
	private String activationArguments;
	@JsonProperty("LicenseType")
	@JsonSerialize(using = LicenseScopeTypeSerializer.class)
	@JsonDeserialize(using = LicenseScopeTypeDeserializer.class)
    private LicenseScopeType licenseType;
	@JsonProperty("ContainerType")
	@JsonSerialize(using = ContainerTypeSerializer.class)
	@JsonDeserialize(using = ContainerTypeDeserializer.class)
	private ContainerType containerType;
	@JsonProperty("FileVersion")
	private String fileVersion;				// NON-NLS
	/**
	 * Unlike LicenseIds, the bit collections keep the XmlMapper default of wrapping, so their
	 * items sit inside one enclosing element.
	 */
	@JsonProperty("LicenseBits")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private Collection<Long> licenseBits;
	@JsonProperty("LicenseBitNames")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private Collection<Long> licenseBitNames;
	@JsonProperty("VlurepFile")
	private String vlurepFile;
	@JsonProperty("BitsToDelete")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private Collection<Long> bitsToDelete;
	/**
	 * Primitive fields such as this one and ActivatedLicenseCount have no inclusion rule, so false
	 * or 0 is still written.
	 */
	@JsonProperty("IsVirtualMachine")
	private boolean isVirtualMachine;
	@JsonProperty("MigrationId")
	private String migrationId;
	@JsonProperty("ActivatedLicenseCount")
	private int activatedLicenseCount;
	@JsonProperty("DisplayName")
	private String displayName;
	@JsonProperty("Licenses")
	private String licenses;
	/**
	 * Like Ticket, DeleteFile is omitted only when null.
	 */
	@JsonProperty("DeleteFile")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String deleteFile;
}
