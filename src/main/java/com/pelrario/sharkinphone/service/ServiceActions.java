/*
 * Intent action strings that the services compare against to tell a start request from a stop
 * request.
 */
package com.pelrario.sharkinphone.service;

public class ServiceActions {

    public static String startForegroundAction = "com.pelrario.service.action.startforeground";
    public static String stopForegroundAction = "com.pelrario.service.action.stopforeground";

}
