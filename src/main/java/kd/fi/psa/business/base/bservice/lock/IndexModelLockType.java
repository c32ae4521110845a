/*
 * The locks an index model can hold while an operation changes it.
 */
package kd.fi.psa.business.base.bservice.lock;

public enum IndexModelLockType {
    LOCK_SAVE_MODEL
}
