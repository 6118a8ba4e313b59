// Stand-in for the TapTap SDK kit's engine bridge callback: the type of TapLicenseUERouter.route's
// last parameter, which the engine hands in.
package com.taptap.sdk.kit.internal.enginebridge

interface EngineBridgeCallback
