/*
 * Response carrying the result of a program run as a single string, which the summary never
 * prints.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class RunJPOCommandResponse implements Payload {

    private final String contentResult;

    public RunJPOCommandResponse(String contentResult) {
        this.contentResult = contentResult;
    }

    public String getContentResult() {
        return contentResult;
    }

    @Override
    public String getShortDescription() {
        return "RunJPOCommandResponse";
    }
}
