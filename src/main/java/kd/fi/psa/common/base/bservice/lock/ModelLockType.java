/*
 * The locks an analysis model can hold while an operation changes it.
 */
package kd.fi.psa.common.base.bservice.lock;

public enum ModelLockType {
    LOCK_SAVE_MODEL, LOCK_SUPPLEMENTARY_DELETE
}
