/*
 * Holds the outcome of a checkout (done flag, file name, zip flag and raw bytes), built either
 * from a CheckoutResult or from the four values directly; the short description reports whether
 * bytes are present rather than printing them.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.CheckoutResult;

/**
 * POJO containing a checkout request response
 */
public class CheckoutResponse implements Payload {

	private final boolean checkoutDone;

	private final String fileName;

	private final boolean zip;

	private final byte[] datas;

	/**
	 * @param checkoutResult the checkout result to copy
	 */
	public CheckoutResponse(final CheckoutResult checkoutResult) {
		this.checkoutDone = checkoutResult.isCheckoutDone();
		this.fileName = checkoutResult.getFileName();
		this.zip = checkoutResult.isZip();
		// The array reference is stored as returned, with no copy made here, and getDatas hands
		// out that same array.
		this.datas = checkoutResult.getDatas();
	}

	public CheckoutResponse(final boolean checkoutDone, final String filename, final boolean isZip, final byte[] datas) {
		this.checkoutDone = checkoutDone;
		this.fileName = filename;
		this.zip = isZip;
		this.datas = datas;
	}

	/**
	 * @return the checkoutDone
	 */
	public boolean isCheckoutDone() {
		return this.checkoutDone;
	}

	/**
	 * @return the datas
	 */
	public byte[] getDatas() {
		return this.datas;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * @return the zip
	 */
	public boolean isZip() {
		return this.zip;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		// hasData is true only for a non-null, non-empty array: both null and new byte[0] give
		// false.
		return "CheckoutResponse: {fileName: " + fileName + ", checkoutDone:" + checkoutDone + ", hasData: " + (datas != null && datas.length > 0) + "}";
	}

}
