/*
 * Stand-in for the device provider of HP P10000 (3PAR) arrays, reached through their service processor, over the in-memory model of
 * ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;

import java.util.Arrays;

/**
 * The HP P10000 (3PAR) arrays, reached through their service processor provider.
 */
public class P10000ArrayFactory extends StubArrayFactory
{
    private static P10000ArrayFactory instance = null;

    public static synchronized P10000ArrayFactory getInstance()
    {
        if (instance == null)
        {
            instance = new P10000ArrayFactory();
        }
        return instance;
    }

    private P10000ArrayFactory()
    {
        super(Arrays.asList(ArrayType.HP_P10000), true, true, true, scsi(ArraySCSIVendorId.TPD, ArraySCSIProductId.F400));
    }
}
