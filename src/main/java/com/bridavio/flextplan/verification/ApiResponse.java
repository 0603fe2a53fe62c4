/*
 * Plain base class for reply types. Its fields keep their defaults, statusCode 0 and null
 * references, until a caller fills them.
 */
package com.bridavio.flextplan.verification;

import org.json.JSONObject;

/**
 * Fields shared by every API reply: the parsed body and what the server said in it.
 */
public class ApiResponse
{
    public JSONObject json;
    public int statusCode;
    public String message;
    public String error;
    public String defaultMessage;
}
