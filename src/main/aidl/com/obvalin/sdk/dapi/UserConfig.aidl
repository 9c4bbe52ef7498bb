package com.obvalin.sdk.dapi;

parcelable UserConfig;
