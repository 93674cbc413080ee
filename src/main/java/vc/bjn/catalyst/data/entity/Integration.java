package vc.bjn.catalyst.data.entity;

/** An API entity that this service names but never uses. */
public class Integration {
}
