/*
 * Converts a CheckoutResponse to and from a JSON object with fileName, the byte content as a
 * Base64 string in datas, and zip and checkoutDone flags. Writing leaves out an empty file name or
 * null content, while reading turns absent keys into null or false.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.CheckoutResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.Base64Utils;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class CheckoutResponseSimpleSerializer extends AbstractSimpleTypeSerializer<CheckoutResponse> {

    private static final String CHECKOUT_DONE_ATTRIBUTE = "checkoutDone";
    private static final String FILE_NAME_ATTRIBUTE = "fileName";
    private static final String ZIP_ATTRIBUTE = "zip";
    private static final String DATAS_ATTRIBUTE = "datas";


    @Override
    protected void serializeInternal(JsonGenerator writer, CheckoutResponse obj) throws Exception {

        // An empty name is left out and therefore reads back as null.
        if (StringUtils.isNotEmpty(obj.getFileName())) {
            writer.write(FILE_NAME_ATTRIBUTE, obj.getFileName());
        }

        // Only null content is left out; an empty array is still written and read back as content.
        if (obj.getDatas() != null) {
            writer.write(DATAS_ATTRIBUTE, Base64Utils.encodeFromByteArray(obj.getDatas()));
        }

        // Both flags are always written, though the reader also accepts them missing.
        writer.write(ZIP_ATTRIBUTE, obj.isZip());
        writer.write(CHECKOUT_DONE_ATTRIBUTE, obj.isCheckoutDone());
    }

    @Override
    protected CheckoutResponse deSerializeInternal(JsonObject json) throws Exception {

        final String fileName = json.containsKey(FILE_NAME_ATTRIBUTE) ? json.getString(FILE_NAME_ATTRIBUTE) : null;

        // A present flag that is not a JSON boolean makes getBoolean throw ClassCastException.
        final boolean checkoutDone = json.containsKey(CHECKOUT_DONE_ATTRIBUTE)
                ? json.getBoolean(CHECKOUT_DONE_ATTRIBUTE)
                : false;
        final byte[] datas = json.containsKey(DATAS_ATTRIBUTE)
                ? Base64Utils.decodeToByteArray(json.getString(DATAS_ATTRIBUTE))
                : null;
        final boolean isZip = json.containsKey(ZIP_ATTRIBUTE)
                ? json.getBoolean(ZIP_ATTRIBUTE)
                : false;

        // The constructor's argument order, checkoutDone, fileName, isZip and datas, differs from
        // the order the keys are written.
        return new CheckoutResponse(checkoutDone, fileName, isZip, datas);
    }

    @Override
    protected void serializeInternal(JsonGenerator writer, CheckoutResponse obj,
            SerializationContext context) throws Exception {
        // The context is not used by this type.
        this.serializeInternal(writer, obj);
    }

    @Override
    protected CheckoutResponse deSerializeInternal(JsonObject json, SerializationContext context)
            throws Exception {
        return this.deSerializeInternal(json);
    }

    @Override
    protected Class<CheckoutResponse> getSupportedClass() {
        return CheckoutResponse.class;
    }

}
