/*
 * Stand-in for the device provider of HP LeftHand arrays, reached through the managers of their management group, over the in-memory model of
 * ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;

import java.util.Arrays;

/**
 * The HP LeftHand arrays, reached through the managers of their management group provider.
 */
public class LeftHandArrayFactory extends StubArrayFactory
{
    private static LeftHandArrayFactory instance = null;

    public static synchronized LeftHandArrayFactory getInstance()
    {
        if (instance == null)
        {
            instance = new LeftHandArrayFactory();
        }
        return instance;
    }

    private LeftHandArrayFactory()
    {
        super(Arrays.asList(ArrayType.HP_LEFTHAND), true, false, true, scsi(ArraySCSIVendorId.LEFTHAND, ArraySCSIProductId.LEFTHAND));
    }
}
