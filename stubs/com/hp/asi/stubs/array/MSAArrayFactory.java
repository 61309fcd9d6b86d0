/*
 * Stand-in for the device provider of HP MSA arrays, reached directly by serial number, over the in-memory model of
 * ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;

import java.util.Arrays;

/**
 * The HP MSA arrays, reached directly by serial number provider.
 */
public class MSAArrayFactory extends StubArrayFactory
{
    private static MSAArrayFactory instance = null;

    public static synchronized MSAArrayFactory getInstance()
    {
        if (instance == null)
        {
            instance = new MSAArrayFactory();
        }
        return instance;
    }

    private MSAArrayFactory()
    {
        super(Arrays.asList(ArrayType.HP_MSA), false, false, false, scsi(ArraySCSIVendorId.HP));
    }
}
