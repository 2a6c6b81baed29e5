// Stand-in for the platform's kd.bos.message.api.MessageChannels: the channels a message goes by.
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
