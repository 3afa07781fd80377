/*
 * Subclass of PieceData that adds no fields or methods, so it differs from PieceData only by its
 * runtime type.
 */
package com.valberia.spo2.code.bean;

public class Spo2WavePieceData extends PieceData {
}
