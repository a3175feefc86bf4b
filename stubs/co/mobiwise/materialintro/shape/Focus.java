// Stand-in for MaterialIntroView: how much of the target the spotlight covers (looks only here).
package co.mobiwise.materialintro.shape;

public enum Focus {
    ALL
}
