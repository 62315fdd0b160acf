/*
 * Holds a setting's loaded value plus an optional edited value that overrides it. A null edit
 * means unedited, so setValue(null) reverts getValue to the original. isChanged is true only for a
 * non-null edit that differs from the original. copy makes a new setting whose original is the
 * current effective value.
 */
package com.obronex.sonoapp.activity.configure.module;

public class ModuleSetting<T> {
    private final T originalValue;
    private T currentValue;

    public ModuleSetting(T originalValue) {
        this.originalValue = originalValue;
    }

    public ModuleSetting<T> copy() {
        return new ModuleSetting<T>(getValue());
    }

    public T getOriginalValue() {
        return originalValue;
    }

    public T getValue() {
        return (currentValue == null) ? originalValue : currentValue;
    }

    public boolean isChanged() {
        return currentValue != null && !currentValue.equals(originalValue);
    }

    public void setValue(T value) {
        this.currentValue = value;
    }

    @Override
    public String toString() {
        return "ModuleSetting{" +
                "original=" + originalValue +
                ", changedValue=" + currentValue +
                '}';
    }
}
