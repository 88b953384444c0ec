// Stand-in for the ADAL sign-in library (a sign-in service, not rebuilt): when to show the sign-in prompt.
package com.microsoft.aad.adal;

public enum PromptBehavior { Auto }
