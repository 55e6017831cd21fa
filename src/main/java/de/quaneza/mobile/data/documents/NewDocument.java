package de.quaneza.mobile.data.documents;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class NewDocument {

	public NewDocument(@NonNull List<String> fileIds,
                       boolean pdpConfirmed,
                       Boolean transferConsent, @Nullable String todoId) {
		uploaded_file_ids = fileIds;
		metadata = new Metadata(pdpConfirmed, transferConsent);

		if (todoId != null) mappingLinks = new MappingLinks(todoId);
	}

	/**
	 * The snake_case field names are the stored field names, which is why they differ from the
	 * Java style used elsewhere.
	 */
	@Keep
	private static class Metadata {
		private boolean affirmed_primary_doctor_principle;
		private Boolean transfer_consent;


		public Metadata(boolean pdpConfirmed, Boolean transferConsentConfirmed) {
			this.affirmed_primary_doctor_principle = pdpConfirmed;
			this.transfer_consent = transferConsentConfirmed;
		}
	}

	@Keep
	private static class MappingLinks {
		@SerializedName("customer_todo_id")
		private String todoId;


		public MappingLinks(String todoId) {
			this.todoId = todoId;
		}
	}

	private Metadata metadata;
	private List<String> uploaded_file_ids;

	@SerializedName("mapping_links")
	private MappingLinks mappingLinks;

}
