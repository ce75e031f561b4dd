/*
 * Stand-in for Google Play services' client library: the Play services app that it talks to is not on
 * these machines. Only the members that the SDK calls, answered on the device itself.
 */
package com.google.android.gms.common.api;

public interface Result {
}
