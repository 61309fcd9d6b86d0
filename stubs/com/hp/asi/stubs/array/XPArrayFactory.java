/*
 * Stand-in for the device provider of HP XP and P9000 arrays, reached directly by serial number or through an XP command server, over the in-memory model of
 * ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;

import java.util.Arrays;

/**
 * The HP XP and P9000 arrays, reached directly by serial number or through an XP command server provider.
 */
public class XPArrayFactory extends StubArrayFactory
{
    private static XPArrayFactory instance = null;

    public static synchronized XPArrayFactory getInstance()
    {
        if (instance == null)
        {
            instance = new XPArrayFactory();
        }
        return instance;
    }

    private XPArrayFactory()
    {
        super(Arrays.asList(ArrayType.HP_XP, ArrayType.HP_P9000), false, true, false, scsi(ArraySCSIVendorId.HP));
    }
}
