package com.brireto.shared;

public final class R {
    private R() {}
}
