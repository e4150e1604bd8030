package com.vallenex.android;

public class ItvPlayableObject {
}
