// Stand-in for Alicom fusion auth's SMS-code page (com.alicom.fusion.auth.smsauth). The stand-in's
// scene has only the number-auth node, so this page is never shown; the type is what the UI
// callback names.
package com.alicom.fusion.auth.smsauth

class AlicomFusionVerifyCodeView
