package com.vallenex.android.login;

public class CognitoAuthJSInterface {
}
