package vc.bjn.helios.common.enums;

/** An API type that this service names but never uses. */
public enum Cluster {
}
