// Stand-in for ShareSDK (cn.sharesdk): the share panel's theme.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}
