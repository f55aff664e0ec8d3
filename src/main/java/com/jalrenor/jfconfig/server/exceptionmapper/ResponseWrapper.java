/*
 * JSON envelope for reply bodies: the one-argument constructor routes a single ErrorDto or an
 * ErrorDto array into errors and any other value into data.
 */
package com.jalrenor.jfconfig.server.exceptionmapper;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ResponseWrapper {

    /**
     * Data is left out of the JSON when null, and errors when null or empty, so an error reply
     * carries only errors.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    Object data;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    ErrorDto[] errors;

    public ResponseWrapper(Object data) {
        if (data instanceof ErrorDto) {
            this.errors = new ErrorDto[]{(ErrorDto) data};
        } else if (data instanceof ErrorDto[]) {
            this.errors = (ErrorDto[]) data;
        } else {
            this.data = data;
        }
    }

    @JsonGetter
    public Object getData() {
        return data;
    }

    @JsonSetter
    public void setData(Object data) {
        this.data = data;
    }

    @JsonGetter
    public ErrorDto[] getErrors() {
        return errors;
    }
}
