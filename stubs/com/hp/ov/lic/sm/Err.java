/*
 * Stand-in for the Err class of the outside licensing library (com.hp.ov.lic.sm). It only lets
 * the autopass licence code build and run without that library; it holds nothing.
 */
package com.hp.ov.lic.sm;

/**
 * Error holder handed to SecurityModule.ovLicInitializePath; the caller never reads it.
 */
public class Err
{
    public Err()
    {
    }
}
