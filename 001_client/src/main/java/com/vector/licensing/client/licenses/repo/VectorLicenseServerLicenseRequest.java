package com.vector.licensing.client.licenses.repo;

import com.vector.licensing.client.actions.model.SingleContainerContext;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.util.OSUtil;

/**
 * Represents a view on an activation/deactivation/reactivation/update request that the vlicense server will receive.
 */
public class VectorLicenseServerLicenseRequest {
	//Username of the current user.
	private final String userName;
	//Name of the device on which the given license is installed
	private final String deviceName;
	//unique device identifier usually of a CAN or CANFD interface 
	//of the used Vector device which value could have the format of 
	//a Serial.
	private final long firmCode;
	//unique device identifier of a Vector device as serial.
	private final String serial;
	//context file contains all information necessary for the online validation.
	private final String contextFile;
	//Comment submitted by the user
	private final String comment;
	private final boolean isVirtualMachine;

	/**
	 * Every value is read from container once, here. Later changes to the container are not
	 * reflected in this request.
	 */
	public VectorLicenseServerLicenseRequest(IContainer container) {
		deviceName = container.getDeviceName();
		firmCode = container.getFirmcode();
		serial = container.getSerial();
		contextFile = container.serializeAsString();
		// Always null for requests built by these constructors.
		comment = null;
		// Taken from the user running the process, not from the container.
		this.userName = OSUtil.getUsername();
		isVirtualMachine = container.isVirtualMachine();
	}
	
	/**
	 * Uses the context's target container. A null target throws NullPointerException in the other
	 * constructor.
	 */
	public VectorLicenseServerLicenseRequest(SingleContainerContext context) {
		this(context.getTarget());
	}

	public String getUserName() {
		return userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public long getFirmCode() {
		return firmCode;
	}

	public String getSerial() {
		return serial;
	}
	
	public String getContextFile() {
		return contextFile;
	}

	public String getComment() {
		return comment;
	}
	
	public boolean getIsVirtualMachine() {
		return isVirtualMachine;
	}
}
