package telretra.lang.edit;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Signature information for a callable and the active parameter at a call site.
 *
 * @param signatures      all candidate signatures
 * @param activeSignature the selected signature index
 * @param activeParameter the selected parameter index
 */
public record SignatureHelp(
        List<SignatureHelp.SignatureInformation> signatures,
        int activeSignature,
        int activeParameter) {

    /**
     * List.copyOf rejects null elements and detaches the list from the caller's.
     */
    public SignatureHelp {
        signatures = List.copyOf(signatures);
    }

    /**
     * activeSignature must index into signatures. Construction does not check it, so an
     * out-of-range index throws here.
     */
    public SignatureInformation signature() {
        return signatures.get(activeSignature);
    }

    /**
     * One callable signature and its optional documentation.
     */
    public record SignatureInformation(
            String label,
            List<ParameterInformation> parameters,
            @Nullable String docKey) {

        public SignatureInformation {
            parameters = List.copyOf(parameters);
        }

        /**
         * Return the key for documentation lookup, if any.
         */
        public Optional<String> documentation() {
            return Optional.ofNullable(docKey);
        }
    }

    /**
     * A single parameter and its presentation label.
     */
    public record ParameterInformation(String label) {
    }
}
