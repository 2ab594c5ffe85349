// Stand-in for the NavNet library's IntegerBox: an int passed by reference.
package com.ti.eps.navnet;

public class IntegerBox {

    private int value;

    public IntegerBox() {
    }

    public IntegerBox(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
