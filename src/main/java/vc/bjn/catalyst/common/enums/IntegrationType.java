package vc.bjn.catalyst.common.enums;

/** An API type that this service names but never uses. */
public enum IntegrationType {
}
