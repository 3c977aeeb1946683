package com.lanmelin.identifi;

/**
 * Describes a scanner: its serial number, product name and interface type, as scanner's
 * EventHandler reads them from a device status.
 */
public class DeviceDesc {
    private String serialNumber;
    private String productName;
    private String interfaceType;

    public void SetSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void SetProductName(String productName) {
        this.productName = productName;
    }

    public void SetInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }
}
