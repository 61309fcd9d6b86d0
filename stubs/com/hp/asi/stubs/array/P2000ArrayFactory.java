/*
 * Stand-in for the device provider of HP P2000 arrays, reached through their controllers, over the in-memory model of
 * ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;

import java.util.Arrays;

/**
 * The HP P2000 arrays, reached through their controllers provider.
 */
public class P2000ArrayFactory extends StubArrayFactory
{
    private static P2000ArrayFactory instance = null;

    public static synchronized P2000ArrayFactory getInstance()
    {
        if (instance == null)
        {
            instance = new P2000ArrayFactory();
        }
        return instance;
    }

    private P2000ArrayFactory()
    {
        super(Arrays.asList(ArrayType.HP_P2000), true, false, true, scsi(ArraySCSIVendorId.HP, ArraySCSIProductId.P2000));
    }
}
