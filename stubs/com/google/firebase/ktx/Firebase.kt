// Stand-in for Firebase's KTX entry point: the receiver of the `Firebase.functions` extension.
package com.google.firebase.ktx

object Firebase
