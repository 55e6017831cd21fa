/*
 * Gson-mapped health prompt whose link sits inside a private metadata object; it exposes that
 * link's URL through UrlCloneable and can return a copy that points to a different URL.
 */
package de.quaneza.mobile.data.healthprompt

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import de.quaneza.mobile.data.common.UrlCloneable
import java.io.Serializable

@Keep
data class HealthPrompt(

  @SerializedName("uuid")
  val id: String? = null,

  val message: String? = null,

  val displayCategory: String? = null,

  val isPermanent: Boolean = false,

  private val metadata: Metadata? = null,

  val style: Style? = null

) : UrlCloneable, Serializable {

  override fun getItemUrl(): String? = link?.url

  val link
    get() = metadata?.link

  override fun cloneWithUrl(newUrl: String): UrlCloneable {
    // Missing link or metadata objects are built fresh around newUrl, so getItemUrl on the copy
    // always returns newUrl.
    val newLink = link?.copy(url = newUrl) ?: Link("", newUrl)
    val newMetadata = metadata?.copy(link = newLink) ?: Metadata(newLink)
    return copy(metadata = newMetadata)
  }

  @Keep
  data class Metadata(val link: Link? = null) : Serializable

  @Keep
  data class Link(val title: String? = null, val url: String? = null) : Serializable

  /**
   * The setters are private, so these fields are read-only outside the class.
   */
  @Keep
  class Style : Serializable {

    var icon: String? = null
      private set

    var image: String? = null
      private set

    @SerializedName("primary_color")
    var primaryColor: String? = null
      private set

    @SerializedName("secondary_color")
    var secondaryColor: String? = null
      private set

  }

}
