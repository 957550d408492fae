/*
 * Declares an empty final class with no fields or methods.
 */
package de.velvotec.app;

public final class TransferService$$ExternalSyntheticBackport0 {}
