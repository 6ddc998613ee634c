/*
 * The sport that a camera preview is given when it is built.
 */
package com.elmerex.cameramodule;

public enum DUSportType {
    FITNESS,
    SOCCER,
    BASKETBALL
}
