/*
 * Collects license entries from CodeMeter containers and keeps a counter of CodeMeter events.
 * getLicenseItems opens an access handle, lists the containers, lists each container's entries
 * through the shared getCmList sizing loop, keeps entries with the configured firm code, and
 * copies their fields into WibuLicenseItem objects. readLicenseItemData then opens a handle for
 * each kept entry and fills in its data fields and named user. A background thread, started by the
 * constructor and ended by stopRefreshCheck, raises the change count whenever cmCheckEvents
 * returns a nonzero result, so callers can compare counts to notice changes.
 */
package com.vector.licensing.vlal.internal;

import com.wibu.CodeMeter.CodeMeter.CMACCESS2;
import com.wibu.CodeMeter.CodeMeter.CMBOXENTRY2;
import com.wibu.CodeMeter.CodeMeter.CMBOXINFO;
import com.wibu.CodeMeter.CodeMeter.CMENTRYDATA;
import com.wibu.CodeMeter.CodeMeter.CMNAMEDUSER;
import com.wibu.cm.CodeMeter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

public class WibuLicenseRepository {

    /** Firm code whose license entries are collected. */
    private static final long VECTOR_FIRM_CODE = 6000166;

    /**
     * Starts true so the listener loop runs from construction onward; stopRefreshCheck clears it,
     * and the loop exits at its next check.
     */
    private final AtomicBoolean refreshCheckRunning = new AtomicBoolean(true);
    private final Thread refreshThread;
    /**
     * Starts at 1 and only grows, so a caller holding an earlier value sees a difference after any
     * reported event.
     */
    private final AtomicInteger changeCounter = new AtomicInteger(1);

    public WibuLicenseRepository() {
        this.refreshThread = new Thread("WIBU Change Listener") {

            @Override
            public void run() {
                while (refreshCheckRunning.get()) {
                    // A nonzero result counts as one event; a zero result just leads to the next
                    // call.
                    int result = CodeMeter.cmCheckEvents(37L);
                    if (result != 0)
                        changeCounter.incrementAndGet();
                }
            }
        };
        // The thread starts as soon as the repository is constructed and is not marked as a daemon
        // here, so it runs until stopRefreshCheck ends its loop.
        refreshThread.start();
    }
    
    public void stopRefreshCheck () {
        refreshCheckRunning.set(false);
        // The loop never checks the interrupt flag, so the thread stops only once the current
        // cmCheckEvents call returns and the cleared flag is read.
        refreshThread.interrupt();
    }

    /**
     * Returns the current change count.
     * 
     * Whenever CodeMeter reports an event this count is increased to a new value.
     * @return  current change count.
     */
    public int getChangeCount () {
        return changeCounter.get();
    }

    /**
     * Returns the accessible VLAL license items.
     * 
     * @return accessible VLAL license items.
     */
    public Collection<WibuLicenseItem> getLicenseItems() {
        CMACCESS2 cmAccessData = new CMACCESS2();
        cmAccessData.ctrl = 0x80100L;
        long cmHandle = com.wibu.CodeMeter.CodeMeter.cmAccess2(0, cmAccessData);
        // A zero handle means access failed, so no containers are read and an empty immutable list
        // is returned.
        if (cmHandle == 0)
            return Collections.emptyList();

        List<WibuLicenseItem> resultList = new ArrayList<>();

        Collection<CMBOXINFO> cmBoxes = getCmBoxes(cmHandle);
        for (CMBOXINFO cmBoxInfo : cmBoxes) {

            Collection<CMBOXENTRY2> cmBoxContents = getCmBoxContents(cmHandle, cmBoxInfo);
            for (CMBOXENTRY2 cmBoxEntry : cmBoxContents) {

                // A container without entries of this firm code adds nothing to the result.
                if (VECTOR_FIRM_CODE != cmBoxEntry.firmCode) {
                    continue;
                }

                WibuLicenseItem licenseItem = new WibuLicenseItem();
                licenseItem.boxMask = cmBoxInfo.boxMask;
                licenseItem.boxSerial = cmBoxInfo.serialNumber;
                licenseItem.firmCode = cmBoxEntry.firmCode;
                licenseItem.productCode = cmBoxEntry.productCode;
                licenseItem.productItemReference = cmBoxEntry.productItemRef;
                licenseItem.expirationDate = cmBoxEntry.expirationTime.toJavaDate();
                licenseItem.maintenanceStart = cmBoxEntry.maintenancePeriodStart.secondsSince01_01_2000;
                licenseItem.maintenanceEnd = cmBoxEntry.maintenancePeriodEnd.secondsSince01_01_2000;

                // Relies on the box and product fields copied above to open a handle for this one
                // entry, so they must be set before this call.
                readLicenseItemData(licenseItem);

                resultList.add(licenseItem);
            }
        }

        return resultList;
    }

    private static Collection<CMBOXINFO> getCmBoxes(long cmHandle) {
        BiFunction<Long, CMBOXINFO[], Integer> fn = (handle, list) -> com.wibu.CodeMeter.CodeMeter.cmGetBoxes(handle, 0L,
                list);
        return getCmList(cmHandle, CMBOXINFO.class, fn);
    }

    private static Collection<CMBOXENTRY2> getCmBoxContents(long cmHandle, CMBOXINFO boxInfo) {
        BiFunction<Long, CMBOXENTRY2[], Integer> fn = (handle, list) -> com.wibu.CodeMeter.CodeMeter
                .cmGetBoxContents2(handle, 2L, 0L, boxInfo, list);
        return getCmList(cmHandle, CMBOXENTRY2.class, fn);
    }

    private static Collection<CMENTRYDATA> getCmEntryData(long cmHandle) {
        BiFunction<Long, CMENTRYDATA[], Integer> fn = (handle, list) -> com.wibu.CodeMeter.CodeMeter.cmGetInfo(handle,
                4L, list);
        return getCmList(cmHandle, CMENTRYDATA.class, fn);
    }

    /**
     * Calls the given CodeMeter list function with growing arrays until the
     * returned element count matches the array size.
     */
    private static <T> Collection<T> getCmList(long cmHandle, Class<T> cls, BiFunction<Long, T[], Integer> fn) {
        // Starting with an empty array asks the function for the element count. For example, if
        // the first call returns 3, a 3-element array is created and passed in, and if that call
        // also returns 3 the loop stops. If the count changes between calls, the array is sized
        // again.
        int count = 0;
        T[] elements;
        do {
            @SuppressWarnings("unchecked")
            T[] tmp = (T[]) Array.newInstance(cls, count);
            elements = tmp;
            count = fn.apply(cmHandle, elements);
        } while (elements.length != count);

        // Arrays.asList wraps the array as a fixed-size list, so callers cannot add or remove
        // elements.
        return Arrays.asList(elements);
    }

    private static void readLicenseItemData(WibuLicenseItem item) {
        CMACCESS2 cmAccessData = new CMACCESS2();
        cmAccessData.ctrl = 0x10100L;
        cmAccessData.boxMask = item.boxMask;
        cmAccessData.serialNumber = item.boxSerial;
        cmAccessData.firmCode = item.firmCode;
        cmAccessData.productCode = item.productCode;
        cmAccessData.productItemReference = item.productItemReference;

        long cmHandle = com.wibu.CodeMeter.CodeMeter.cmAccess2(0, cmAccessData);

        Collection<CMENTRYDATA> cmEntryDatas = getCmEntryData(cmHandle);
        for (CMENTRYDATA cmEntryData : cmEntryDatas) {
            // lower 16 bits hold the entry type, the upper bits the extended type
            long entryType = (cmEntryData.ctrl & 0xFFFF);
            // Entries of any other type are ignored, and a later entry of the same type overwrites
            // the value set by an earlier one.
            if (32L == entryType) {
                item.protData = cmEntryData.data;
            } else if (64L == entryType) {
                // Only extended types 0 and 250 are stored; other extended types are dropped.
                long extType = cmEntryData.ctrl >> 16;
                if (extType == 0) {
                    item.extProtData0 = cmEntryData.data;
                } else if (extType == 250) {
                    item.extProtData250 = cmEntryData.data;
                }
            } else if (1024L == entryType) {
                item.textData = cmEntryData.data;
            }
        }

        CMNAMEDUSER namedUserData = new CMNAMEDUSER();
        boolean result = com.wibu.CodeMeter.CodeMeter.cmGetInfo(cmHandle, 64L,
                namedUserData);
        // When cmGetInfo returns false, namedUser keeps whatever value the item already had.
        if (result) {
            try {
                // The plaintext bytes are decoded as UTF-8 into the named user string.
                item.namedUser = new String(namedUserData.mabPlaintext, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
        }
    }
}
