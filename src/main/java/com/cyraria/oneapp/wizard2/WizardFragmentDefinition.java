/*
 * Names a wizard page and the fragment class that shows it, with an optional Bundle of arguments.
 * Identity is the name alone, so maps keyed by these objects match copies read back from saved
 * state. It writes itself by hand because a Bundle is not Serializable; the arguments go through a
 * Parcel as a length-prefixed byte block.
 */
package com.cyraria.oneapp.wizard2;

import android.os.Bundle;
import android.os.Parcel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class WizardFragmentDefinition implements Externalizable {
    private String name;
    private Class<? extends WizardFragment2> fragmentClazz;
    private Bundle constructorArgs;

    public WizardFragmentDefinition(String name, Class<? extends WizardFragment2> fragmentClazz) {
        this.name = name;
        this.fragmentClazz = fragmentClazz;
    }

    public String getName() {
        return name;
    }

    public Class<? extends WizardFragment2> getFragmentClazz() {
        return fragmentClazz;
    }

    public Bundle getConstructorArgs() {
        return constructorArgs;
    }

    public void setConstructorArgs(Bundle constructorArgs) {
        this.constructorArgs = constructorArgs;
    }

    /**
     * Same name means equal, whatever the class or arguments; hashCode matches that.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return this.name.equals(((WizardFragmentDefinition) other).name);
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeObject(this.name);
        objectOutput.writeObject(this.fragmentClazz);
        // After the name and class comes a byte count and the bytes, or -1 for no arguments: a
        // bundle marshalled to 120 bytes writes 120 and then those 120 bytes.
        if (this.constructorArgs != null) {
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(this.constructorArgs);
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            objectOutput.writeInt(bytes.length);
            objectOutput.write(bytes);
        } else {
            objectOutput.writeInt(-1);
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws ClassNotFoundException, IOException {
        this.name = (String) objectInput.readObject();
        this.fragmentClazz = (Class<? extends WizardFragment2>) objectInput.readObject();
        // A negative count is the no-arguments marker written by writeExternal.
        int bundleSz = objectInput.readInt();
        if (bundleSz >= 0) {
            byte[] bytes = new byte[bundleSz];
            // readFully reads every byte asked for, or throws EOFException at end of stream.
            objectInput.readFully(bytes);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bundleSz);
            // unmarshall leaves the position at the end, so it is rewound before reading.
            parcel.setDataPosition(0);
            // The class loader of the wizard package resolves classes stored inside the bundle.
            this.constructorArgs = parcel.readBundle(WizardFragment2.class.getClassLoader());
            parcel.recycle();
        } else {
            this.constructorArgs = null;
        }
    }
}
