/*
 * Java handle on a native object: JwtEncode passes an app key to native code and returns its
 * string, and getMEncodeString and setMEncodeString read and write a native string field. The
 * public constructor allocates and owns the native object; delete frees it at most once and zeroes
 * the pointer, and finalize calls delete so a collected handle is freed too.
 */
package org.fenvavia.tinyWRAP;

public class AuthJwt {
    private long swigCPtr;
    protected boolean swigCMemOwn;

    protected AuthJwt(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(AuthJwt obj) {
        return obj != null ? obj.swigCPtr : 0L;
    }

    public String JwtEncode(String appkey) {
        return tinyWRAPJNI.AuthJwt_JwtEncode(this.swigCPtr, this, appkey);
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                tinyWRAPJNI.delete_AuthJwt(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    protected void finalize() {
        this.delete();
    }

    public AuthJwt() {
        this(tinyWRAPJNI.new_AuthJwt(), true);
    }

    public String getMEncodeString() {
        return tinyWRAPJNI.AuthJwt_mEncodeString_get(this.swigCPtr, this);
    }

    public void setMEncodeString(String value) {
        tinyWRAPJNI.AuthJwt_mEncodeString_set(this.swigCPtr, this, value);
    }
}
