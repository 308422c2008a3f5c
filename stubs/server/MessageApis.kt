// Part of the forum API stand-in (see ForumApi.kt).
package forumapi

fun ForumApi.messageApis() {
}
