package com.vallenex.android;

public class LanguageModel {
}
