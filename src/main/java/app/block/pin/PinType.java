/*
 * Pin roles: digital, analog, I2C data and clock, serial receive and transmit, interrupt, motor.
 */
package app.block.pin;

public enum PinType {
    PIN_TYPE_DIGITAL,
    PIN_TYPE_ANALOG,
    PIN_TYPE_SDA,
    PIN_TYPE_SCL,
    PIN_TYPE_RX,
    PIN_TYPE_TX,
    PIN_TYPE_INT,
    PIN_TYPE_MOTOR
}
