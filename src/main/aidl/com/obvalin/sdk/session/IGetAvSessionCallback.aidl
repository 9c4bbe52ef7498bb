package com.obvalin.sdk.session;

/** Handed to RCSWorkingService.getAvSession, which calls nothing on it yet. */
interface IGetAvSessionCallback {
}
