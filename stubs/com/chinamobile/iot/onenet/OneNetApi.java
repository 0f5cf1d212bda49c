/*
 * Stand-in for the OneNET IoT SDK's OneNetApi, which no reachable registry serves.
 * ControlLink only declares a field of this type and calls nothing on it, so it is empty.
 */
package com.chinamobile.iot.onenet;

public class OneNetApi {
}
