// Stand-in for Alicom fusion auth's send-an-SMS page (com.alicom.fusion.auth.upsms). The stand-in's
// scene has only the number-auth node, so this page is never shown; the type is what the UI
// callback names.
package com.alicom.fusion.auth.upsms

class AlicomFusionUpSMSView
