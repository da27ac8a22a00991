/*
 * Checked exception thrown when no non-passive location provider is enabled.
 */
package com.valderix.tracking.utils;

public class DisableLocationExceptions extends Exception {

}
