/*
 * Converts between raw byte or bit-per-second counts and short human-readable strings, using
 * binary multiples of 1024. The convert methods walk a ladder of thresholds and divide by the
 * largest unit the value reaches. unconvert parses a "value unit" string back into a long count,
 * and convertByteValue does integer division to a chosen unit. All of them share the static unit
 * constants.
 */
package com.hp.asi.core.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class CapacityConverter {
    /**
     * Each constant is 1024 times the previous one, so exa is 2^60 and still fits in a long.
     */
    private static final long kilo = 1024;
    private static final long mega = 1024 * kilo;
    private static final long giga = 1024 * mega;
    private static final long tera = 1024 * giga;
    private static final long peta = 1024 * tera;
    private static final long exa = 1024 * peta;

    /**
     * Converts a capacity value to string with human readable storage format
     * 
     * @param size
     *            Size value in bytes
     * @return string with human readable storage format
     */
    public static String convertCapacity(Double size) {
        // A null size throws NullPointerException here through unboxing. Below 1024 the Double's
        // own text is used, so 512 gives "512.0 B". For 1536, 1536 / 1024 = 1.5, shown as "1.50
        // KB".
        Double dSize = size.doubleValue();
        NumberFormat df = new DecimalFormat(".00");
        if (size < kilo) {
            return size.toString() + " B";
        } else if (size < mega) {
            return df.format(dSize / kilo) + " KB";
        } else if (size < giga) {
            return df.format(dSize / mega) + " MB";
        } else if (size < tera) {
            return df.format(dSize / giga) + " GB";
        } else if (size < peta) {
            return df.format(dSize / tera) + " TB";
        } else if (size < exa) {
            return df.format(dSize / peta) + " PB";
        } else {
            return df.format(dSize / exa) + " EB";
        }
    }

    /**
     * Converts a transfer speed value to string with human readable format
     * 
     * @param speed
     *            Transfer speed value in bps
     * @return string with human readable format
     */
    public static String convertSpeed(Long speed) {
        Double dSpeed = speed.doubleValue();
        NumberFormat df = new DecimalFormat("0");
        // The first cut is at 1000 but the divisor is 1024, so 1000 gives 1000 / 1024 ≈ 0.98,
        // which the "0" pattern prints as "1 Kbps". For 1536, the result 1.5 rounds half-even to
        // "2 Kbps". Every value of a tera and above stays in Tbps.
        if (speed < 1000) {
            return speed.toString() + " bps";
        } else if (speed < mega) {
            return df.format(dSpeed / kilo) + " Kbps";
        } else if (speed < giga) {
            return df.format(dSpeed / mega) + " Mbps";
        } else if (speed < tera) {
            return df.format(dSpeed / giga) + " Gbps";
        } else {
            return df.format(dSpeed / tera) + " Tbps";
        }
    }

    /**
     * Uses the same ladder as convertSpeed, but for a Double and extended through Pbps and Ebps;
     * below 1000, 999 prints as "999.0 bps".
     */
    public static String covertSpeed(Double speed) {
        Double dSpeed = speed.doubleValue();
        NumberFormat df = new DecimalFormat("0");
        if (speed < 1000) {
            return speed.toString() + " bps";
        } else if (speed < mega) {
            return df.format(dSpeed / kilo) + " Kbps";
        } else if (speed < giga) {
            return df.format(dSpeed / mega) + " Mbps";
        } else if (speed < tera) {
            return df.format(dSpeed / giga) + " Gbps";
        } else if (speed < peta) {
            return df.format(dSpeed / tera) + " Tbps";
        } else if (speed < exa) {
            return df.format(dSpeed / peta) + " Pbps";
        } else {
            return df.format(dSpeed / exa) + " Ebps";
        }
    }

    /**
     * Parses a human readable capacity or speed string (value, space, unit) back to its value.
     * 
     * @param capacity
     * @return
     * @throws NumberFormatException
     */
    public static Long unconvert(String capacity) throws NumberFormatException {
        capacity = capacity.trim();
        int space = capacity.lastIndexOf(' ');

        // The space must exist and must not be the last character; after trimming, "1.5KB" and
        // "1.5 " both fail this check.
        if ((space < 0) || (space >= capacity.length() - 1)) {
            throw new NumberFormatException();
        }

        String sValue = capacity.substring(0, space);
        String scale = capacity.substring(space + 1, capacity.length());
        double value;

        try {
            // Parses with the default locale first, which matches the locale-formatted output of
            // the convert methods. On a ParseException it falls back to Double.parseDouble.
            value = NumberFormat.getInstance().parse(sValue).doubleValue();
        } catch (ParseException e) { // if Localized fails try normal string to double
            value = Double.parseDouble(sValue);
        }

        scale = scale.toUpperCase();

        if (scale.equals("BPS") || scale.equals("B")) {
            return (long) value;
        } else if (scale.length() == 4 && scale.endsWith("BPS") || scale.length() == 2 && scale.endsWith("B")) {
            switch (scale.charAt(0)) {
            case 'K':
                return (long) (value * kilo);
            case 'M':
                return (long) (value * mega);
            case 'G':
                return (long) (value * giga);
            case 'T':
                return (long) (value * tera);
            case 'P':
                return (long) (value * peta);
            case 'E':
                return (long) (value * exa);
            default:
                throw new NumberFormatException();
            }
        } else {
            throw new NumberFormatException();
        }
    }

    /**
     * Integer division truncates, so 1536 bytes in KB gives 1. A null byteValue or convTo throws
     * NullPointerException.
     */
    public static Long convertByteValue(Long byteValue, conversionUnit convTo) {
        Long retValTo = null;
        switch (convTo) {
        case KB:
            retValTo = byteValue/kilo;
            break;
        case MB:
            retValTo = byteValue/mega;
            break;
        case GB:
            retValTo = byteValue/giga;
            break;
        case TB:
            retValTo = byteValue/tera;
            break;
        case PB:
            retValTo = byteValue/peta;
            break;
        case EB:
            retValTo = byteValue/exa;
            break;
        default:            
            retValTo = byteValue;
        }
        
        return retValTo;
    }

    public enum conversionUnit {
        KB, MB, GB, TB, PB, EB
    }
}
