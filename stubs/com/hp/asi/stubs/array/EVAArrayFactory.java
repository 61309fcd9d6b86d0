/*
 * Stand-in for the device provider of HP EVA arrays, reached through Command View EVA servers, over the in-memory model of
 * ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;

import java.util.Arrays;

/**
 * The HP EVA arrays, reached through Command View EVA servers provider.
 */
public class EVAArrayFactory extends StubArrayFactory
{
    private static EVAArrayFactory instance = null;

    public static synchronized EVAArrayFactory getInstance()
    {
        if (instance == null)
        {
            instance = new EVAArrayFactory();
        }
        return instance;
    }

    private EVAArrayFactory()
    {
        super(Arrays.asList(ArrayType.HP_EVA), true, true, false, scsi(ArraySCSIVendorId.HP, ArraySCSIProductId.HSV100, ArraySCSIProductId.HSV200, ArraySCSIProductId.HSV210,
            ArraySCSIProductId.HSV300, ArraySCSIProductId.HSV340, ArraySCSIProductId.HSV360, ArraySCSIProductId.HSV400,
            ArraySCSIProductId.HSV450));
    }
}
